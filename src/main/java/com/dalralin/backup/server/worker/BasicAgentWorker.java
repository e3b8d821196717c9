/*
 * Drives an agent through an AgentChannel: run opens the channel if it is closed, calls fire, then
 * reads one MasterMessage at a time and hands it to the subclass's acceptMessage. The loop ends
 * only when the worker state becomes ERROR or SUCCESS, so acceptMessage must move the state there
 * or reading goes on. The helper methods turn a missing or unexpected CommandResponse into an
 * AgentWorkerException keyed by one of the message constants below.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.net.CommonProto.CommandResponse.eResponse;
import com.dalralin.backup.server.net.MasterProto.MasterMessage;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;

import java.io.IOException;

import mazz.i18n.annotation.I18NMessage;

public abstract class BasicAgentWorker extends BaseWorker implements IAgentWorker {
	@I18NMessage(value="Waiting for response from agent")
	public static final String	WAITING_FOR_RESPONSE_FROM_AGENT = "Messages.Main.waiting-for-response-from-agent";
	@I18NMessage(value="Waiting for agent to accept request")
	public static final String WAITING_FOR_AGENT_TO_ACCEPT_REQUEST = "Messages.Main.waiting-for-agent-to-accept-request";
	
	@I18NMessage(value="Protocol error, expected command response from agent")
	public static final String	PROTOCOL_ERROR_EXPECTED_COMMAND_RESPONSE = "Errors.Main.protocol-error-expected-command-response";
	@I18NMessage(value="Request was rejected by the agent it is busy with another operation")
	public static final String COMMAND_RESPONSE_BUSY_ERROR = "Errors.Main.command-response-busy-error";
	@I18NMessage(value="Request was not recognized by the agent")
	public static final	String COMMAND_RESPONSE_REFUSED_UNKNOWN_ERROR = "Errors.Main.command-response-refused-unknown-error";
	@I18NMessage(value="Agent returned request finished unexpectedly")
	public static final String COMMAND_RESPONSE_FINISHED_ERROR = "Errors.Main.command-response-finished-error";
	@I18NMessage(value="Agent returned request OK unexpectedly")
	public static final	String COMMAND_RESPONSE_OK_ERROR = "Errors.Main.command-response-ok-error";
	
	@I18NMessage(value="Agent reported error during requested operation")
	public static final String AGENT_REPORTED_REQUEST_NOT_SUCCESSFUL =	"Errors.Main.agent-reported-request-not-successful";
	@I18NMessage(value="Protocol error, unrecognized message from agent")
	public static final String PROTOCOL_ERROR_UNRECOGNIZED_MESSAGE =	"Errors.Main.protocol-error-unrecognized-message-from-agent";
	
	@I18NMessage("Could not open socket channel")
	public static final String COULD_NOT_OPEN_SOCKET_CHANNEL = "Errors.Main.could-not-open-socket-channel";
	@I18NMessage("Could not read from socket: {0}")
	public static final String COULD_NOT_READ_FROM_SOCKET_CHANNEL = "Errors.Main.could-not-read-from-socket-channel";
	
	/**
	 * Shared with subclasses; run reads from it and subclasses reach it through getChannel.
	 */
	protected AgentChannel _channel;
	protected BasicAgentWorker(AgentChannel channel) {
		// Leaves the execution context null for workers created without a task.
		this(null,channel);
	}
	protected BasicAgentWorker(TaskExecutionContext ctx,AgentChannel channel) {
		super(ctx);
		_channel = channel;
	}
	protected AgentChannel getChannel() {
		return _channel;
	}
	@Override
	public abstract void acceptMessage(MasterMessage m) throws AgentWorkerException, InterruptedException;
	@Override
	public void run() throws AgentWorkerException, InterruptedException {
		_channel.openIfClosed();
		fire();
		while (true) {
			// The interrupt is checked only between messages, so a read that is already blocked is
			// not cut short by this check.
			checkInterrupt();
			WorkerState state = getWorkerState();
			// The state is tested before each read, so a state that acceptMessage sets ends the
			// loop without reading another message.
			if ((state == WorkerState.ERROR) ||(state == WorkerState.SUCCESS)) {
				break;
			}
			try {
				MasterMessage m = _channel.read();
				acceptMessage(m);
			} catch (IOException e) {
				// The exception's localized text fills the {0} slot of the socket read message.
				throw new AgentWorkerException(e,COULD_NOT_READ_FROM_SOCKET_CHANNEL,e.getLocalizedMessage());
			}
			
		}
		
		
	}
	
	
	void exceptionIfMsgHasNoCommandResponse(final MasterMessage m) throws AgentWorkerException {
		if (!m.hasCommandResponse()) throw new AgentWorkerException(PROTOCOL_ERROR_EXPECTED_COMMAND_RESPONSE);
	}
	
	/**
	 * For a message that arrived when no command response was expected at all: a missing response
	 * and any listed response value both throw.
	 */
	void handleUnExpectedCommandResponse(final MasterMessage m) throws AgentWorkerException {
		exceptionIfMsgHasNoCommandResponse(m);
		
		handleUnExpectedCommandResponse(m.getCommandResponse().getResponse());
	}
	
	/**
	 * Each listed value throws its own error; a value not listed here returns normally, so a
	 * caller cannot assume this method always throws.
	 */
	void handleUnExpectedCommandResponse(final eResponse r) throws AgentWorkerException {
		if (r == eResponse.REFUSED_BUSY) {
			throw new AgentWorkerException(COMMAND_RESPONSE_BUSY_ERROR);
		} else if (r == eResponse.REFUSED_UNKNOWN) {
			throw new AgentWorkerException(COMMAND_RESPONSE_REFUSED_UNKNOWN_ERROR);
			
		} else if (r == eResponse.REQUEST_ERROR) {
			throw new AgentWorkerException(AGENT_REPORTED_REQUEST_NOT_SUCCESSFUL);
		} else if (r == eResponse.REQUEST_FINISHED) {
			throw new AgentWorkerException(COMMAND_RESPONSE_FINISHED_ERROR);
		} else if (r == eResponse.REQUEST_OK) {
			throw new AgentWorkerException(COMMAND_RESPONSE_OK_ERROR);
		}
	}
	
	/**
	 * Example: expecting REQUEST_OK and receiving REFUSED_BUSY throws the busy error. A mismatched
	 * value that the handler does not list is returned rather than thrown, so callers should still
	 * compare the result.
	 */
	eResponse exceptionIfNotExpectedCommandResponse(final MasterMessage m,final eResponse r) throws AgentWorkerException {
		exceptionIfMsgHasNoCommandResponse(m);
		eResponse response = m.getCommandResponse().getResponse();
		if (response != r) {
			handleUnExpectedCommandResponse(response);
		}
		return response;
	}
	
	void unrecognizedMessageException() throws AgentWorkerException {
		throw new AgentWorkerException(PROTOCOL_ERROR_UNRECOGNIZED_MESSAGE);
	}


}
