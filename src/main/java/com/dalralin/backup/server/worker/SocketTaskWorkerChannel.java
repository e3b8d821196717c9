/*
 * Binds a socket worker channel to one agent task: each agent log message is passed to the task,
 * and errors and warnings are also kept in a list until a caller collects them with
 * getAndClearAgentTaskLogMessages. open also gives the inherited timer the task's signal.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.om.entity.TaskLogMessage;
import com.dalralin.backup.server.task.BaseAgentTask;

import java.util.ArrayList;
import java.util.List;

public class SocketTaskWorkerChannel extends BaseSocketWorkerChannel 	
{
	private BaseAgentTask			_task;
	List<TaskLogMessage>			_agentMessageList	= null;
	public SocketTaskWorkerChannel(BaseAgentTask baseAgentTask)
	{
		super(baseAgentTask.getAgent());
	    _task = baseAgentTask;
	    _agentMessageList = new ArrayList<TaskLogMessage>();
	}
	@Override
	public void open() throws AgentWorkerException
	{
		super.open();
		timer.setTaskSignal(_task.getTaskExecutionContext().getTaskSignal());
	}
	public BaseAgentTask getTask()
	{
	    return _task;
	}
	
	@Override
	void logAgentMessage(CommonProto.LogMessage msg){
		TaskLogMessage taskLogMessage = _task.agentLogMessage(msg);
		// Other severities are logged to the task only and never enter the list.
		if (( msg.getSeverity() == CommonProto.LogMessage.eSeverity.Error) || ( msg.getSeverity() == CommonProto.LogMessage.eSeverity.Warn)){
			_agentMessageList.add(taskLogMessage);
			
		}
	}
	public List<TaskLogMessage> getAndClearAgentTaskLogMessages(){
		// A copy is returned, so clearing the list afterwards leaves the result intact.
		ArrayList<TaskLogMessage> messages = new ArrayList<TaskLogMessage>(_agentMessageList);
		_agentMessageList.clear();
		
		return messages;
	}

}
