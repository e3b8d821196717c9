/*
 * Keeps a record of the log messages an agent sends. Each message at error, warning, info or trace
 * severity is written to the server log at the same level, tagged with the agent's hostname. Every
 * message passed in, whatever its severity, is appended to a list that callers can read back.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.om.entity.Agent;

import java.util.ArrayList;
import java.util.List;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * Writes agent messages to the application's log file and keeps them in a list.
 */
public class SocketWorkerChannel extends BaseSocketWorkerChannel {

    private static final Logger logger = LoggerFactory.getLogger(SocketWorkerChannel.class);

    @I18NMessage("AGENT({0}): {1}")
    public static final String AGENT_LOG_FILE_MESSAGE = "Messages.Main.agent-log-file-message";
    /**
     * Created empty in the constructor and only grown by logAgentMessage, so messages stay in
     * arrival order.
     */
    List<CommonProto.LogMessage> _agentMessageList = null;
	

	public SocketWorkerChannel(Agent agent) {
		super(agent);
		_agentMessageList = new ArrayList<CommonProto.LogMessage>();
	}
	

	@Override
	void logAgentMessage(final CommonProto.LogMessage msg)
	{
		if( msg.getSeverity() == CommonProto.LogMessage.eSeverity.Error && logger != null )
			logger.error(AGENT_LOG_FILE_MESSAGE, getAgent().getHostname(), msg.getMessage());

		if( msg.getSeverity() == CommonProto.LogMessage.eSeverity.Warn && logger != null )
			logger.warn(AGENT_LOG_FILE_MESSAGE, getAgent().getHostname(), msg.getMessage());

		if( msg.getSeverity() == CommonProto.LogMessage.eSeverity.Info && logger != null )
			logger.info(AGENT_LOG_FILE_MESSAGE, getAgent().getHostname(), msg.getMessage());

		if( msg.getSeverity() == CommonProto.LogMessage.eSeverity.Trace && logger != null )
			logger.trace(AGENT_LOG_FILE_MESSAGE, getAgent().getHostname(), msg.getMessage());

		_agentMessageList.add(msg);
		
	}
	
	/**
	 * Returns the live list, so later messages show up in it and changes made by the caller affect
	 * it.
	 */
	public List<CommonProto.LogMessage> getAgentMessageList(){
		return _agentMessageList;
	}
}
