/*
 * Adds the agent side of a task to the base task: it resolves the agent in setUp, opens a socket
 * channel to it, authenticates, relays the agent's log messages into the server log and the stored
 * task log, and closes the channel. The expected order is setUp, then connectAndAuthenticate
 * (initChannel followed by authenticate), then work over channel, then closeConnection. Each alert
 * raised through the overridden alert methods also collects the SEVERE messages the agent sent
 * over the channel. Log lines are prefixed with the agent hostname, so agent must be set before
 * any logging.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.AgentTaskInstance;
import com.dalralin.backup.server.om.entity.TaskAlert;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskLogMessage;
import com.dalralin.backup.server.worker.AgentAuthenticationWorker;
import com.dalralin.backup.server.worker.AgentWorkerException;
import com.dalralin.backup.server.worker.SocketTaskWorkerChannel;
import com.dalralin.util.LocalizedException;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public abstract class BaseAgentTask extends BaseTask implements AgentTask, TaskConstants {

        private static final long serialVersionUID = 1L;

        private static final Logger logger = LoggerFactory.getLogger(BaseAgentTask.class);

        /**
         * Each key below is a message bundle key whose annotation supplies the default text; the
         * {n} placeholders are filled from the arguments passed with the key.
         */
        @I18NMessage("Disconnecting from agent failed")
        public static final String DISCONNECT_AGENT_FAILED_ALERT = "Alerts.Main.disconnect-agent-failed";

        @I18NMessage("Error closing socket: {0}")
        public static final String ERROR_CLOSING_SOCKET_CHANNEL = "Errors.Main.error-closing-socket-channel";

        @I18NMessage("Attempting to connect to agent {0} at port {1}")
        public static final String CONNECTING_TO_AGENT_ON_PORT = "Messages.Main.connecting-to-agent-at-port";

        @I18NMessage("Connected to agent {0} at port {1} successfully")
        public static final String CONNECTED_TO_AGENT_ON_PORT_SUCCESSFULYY = "Messages.Main.connecting-to-agent-at-port-successfully";

        @I18NMessage("Connecting to agent failed")
        public static final String CONNECT_AGENT_FAILED_ALERT = "Alerts.Main.connect-agent-failed";

        @I18NMessage("Authenticating with agent failed")
        public static final String AUTHENTICATE_AGENT_FAILED_ALERT = "Alerts.Main.authenticate-agent-failed";

        /**
         * Used for text that came from the agent: the first two placeholders take the hostname and
         * the task description, and the third takes the message.
         */
        @I18NMessage("TASK({0}-{1})-AGENT: {2}")
        public static final String AGENT_TASK_LOG_MESSAGE = "Messages.Errors.Main.base-agent-task-log-message";

        /**
         * Same layout as the agent form, but used for messages the server itself emits about this
         * task.
         */
        @I18NMessage("TASK({0}-{1}): {2}")
        public static final String BASE_AGENT_TASK_LOG_MESSAGE = "Messages.Main.base-task-log-message";

        @I18NMessage("Authenticating with agent")
        public static final String AUTHENTICATING_AGENT = "Messages.Main.authenticating-agent";

        /**
         * The remote machine that is being backed up.
         */
        protected Agent agent;
        /**
         * Null until initChannel runs. It is assigned before open() is attempted, so it can hold a
         * channel that never opened.
         */
        protected SocketTaskWorkerChannel channel;
        /**
         * Set from the authentication worker in authenticate; null until that step succeeds.
         */
        protected CommonProto.SystemVersionInfo.OsFlags osFlags;

        /**
         * Key under which setUp stores the agent in the execution context's data.
         */
        public static final String AGENT_DETAILS_KEY = "agentDetails";

        public BaseAgentTask(TaskExecutionContext context) {
                super(context);
        }

        @Override
        public Agent getAgent() {
                return agent;
        }

        public void setAgent(Agent agent) {
                this.agent = agent;
        }

        /**
         * Log an info message prefixed with the agent host and task description.
         *
         * @param message the message to log.
         */
      @Override
        void logInfo(String message, Serializable... fmtMessage) {
                // Each server-side log method first formats the message key with its arguments,
                // then passes that text as the third argument of the prefixed template. getAgent()
                // must be non-null, because its hostname is read unconditionally.
                if (logger != null) {
                        logger.info(BASE_AGENT_TASK_LOG_MESSAGE,
                                           getAgent().getHostname(),
                                           getTaskLogDescription(getTaskExecutionContext()),
                                           logger.getMsgString(message, fmtMessage)
                        );
                }
        }

        @Override
        void logWarn(String message, Serializable... fmtMessage) {
                if (logger != null) {
                        logger.warn(BASE_AGENT_TASK_LOG_MESSAGE,
                                           getAgent().getHostname(),
                                           getTaskLogDescription(getTaskExecutionContext()),
                                           logger.getMsgString(message, fmtMessage)
                        );
                }
        }

        @Override
        void logError(String message, Serializable... fmtMessage) {
                if (logger != null) {
                        logger.error(BASE_AGENT_TASK_LOG_MESSAGE,
                                            getAgent().getHostname(),
                                            getTaskLogDescription(getTaskExecutionContext()),
                                            logger.getMsgString(message,fmtMessage)
                        );
                }
        }

        @Override
        void logErrorException(LocalizedException e,String message, Serializable... fmtMessage) {
                if (logger != null) {
                        logger.error(e,BASE_AGENT_TASK_LOG_MESSAGE,
                                            getAgent().getHostname(),
                                            getTaskLogDescription(getTaskExecutionContext()),
                                            logger.getMsgString(message,fmtMessage)
                        );
                }
        }

        /**
         * Log a message received from the agent at info level.
         *
         * @param message
         */
        void logAgentInfo(String message) {
                // Agent text is trimmed and passed as it is, not resolved as a message key.
                if (logger != null) {
                        logger.info(AGENT_TASK_LOG_MESSAGE,
                                           getAgent().getHostname(),
                                           getTaskLogDescription(getTaskExecutionContext()),
                                           message.trim()
                        );
                }
        }

        /**
         * Log a message received from the agent at warn level.
         *
         * @param message the message to log.
         */
        void logAgentWarn(String message) {
                if (logger != null) {
                        logger.warn(AGENT_TASK_LOG_MESSAGE,
                                           getAgent().getHostname(),
                                           getTaskLogDescription(getTaskExecutionContext()),
                                           message.trim()
                        );

                }
        }

        /**
         * Log a message received from the agent at error level.
         *
         * @param message the message to log.
         */
        void logAgentError(String message) {
                if (logger != null) {
                        logger.error(AGENT_TASK_LOG_MESSAGE,
                                            getAgent().getHostname(),
                                            getTaskLogDescription(getTaskExecutionContext()),
                                            message.trim()
                        );
                }
        }

        /**
         * Trace-level agent output is written to the logger but, as agentLogMessage shows, never
         * stored.
         */
        void logAgentTrace(String message) {
                if (logger != null) {
                        logger.trace(AGENT_TASK_LOG_MESSAGE,
                                            getAgent().getHostname(),
                                            getTaskLogDescription(getTaskExecutionContext()),
                                            message.trim()
                        );
                }
        }

        /**
         * Log a message from the agent and save the associated TaskLogMessage entry.
         *
         * @param logMessage the message to log.
         * @return the saved TaskLogMessage.
         */
        public TaskLogMessage agentLogMessage(CommonProto.LogMessage logMessage) {
                // Stays null, and is returned as null, when there is no execution context or when
                // the message has trace severity.
                TaskLogMessage msg = null;
                if (ctx_ != null) {
                        Level logLevel = null;
                        // Each known severity maps to a java.util.logging level and is echoed at
                        // the matching logger level: Error to SEVERE, Warn to WARNING, Info to
                        // INFO and Trace to CONFIG.
                        if (logMessage.getSeverity() == CommonProto.LogMessage.eSeverity.Error) {
                                logLevel = Level.SEVERE;
                                logAgentError(logMessage.getMessage());
                        }
                        if (logMessage.getSeverity() == CommonProto.LogMessage.eSeverity.Warn) {
                                logLevel = Level.WARNING;
                                logAgentWarn(logMessage.getMessage());
                        }
                        if (logMessage.getSeverity() == CommonProto.LogMessage.eSeverity.Info) {
                                logLevel = Level.INFO;
                                logAgentInfo(logMessage.getMessage());
                        }
                        if (logMessage.getSeverity() == CommonProto.LogMessage.eSeverity.Trace) {
                                logLevel = Level.CONFIG;
                                logAgentTrace(logMessage.getMessage());
                        }
                        // A severity that matched none of the four checks falls back to INFO, so
                        // such a message is still logged and saved.
                        if (logLevel == null) {
                                logLevel = Level.INFO;
                                logAgentInfo(logMessage.getMessage());
                        }

                        // Trace messages are logged but not saved
                        if (logLevel != Level.CONFIG) {
                                // The agent sends epoch seconds, and multiplying by 1000L converts
                                // them to the milliseconds Date expects: 1500 seconds gives
                                // 1500000 ms. The L suffix keeps the product in long arithmetic.
                                msg = TaskLogMessage.AGENT_MESSAGE(ctx_, logLevel, new Date(logMessage.getEpochUtc() * 1000L), logMessage.getMessage().trim());
                                try {
                                        // A failed save is only logged; the unsaved message is
                                        // still returned to the caller.
                                        EntityManagerFacade.persist(msg);
                                } catch (PersistenceException ex) {
                                        logger.error(ex, COULD_NOT_SAVE_LOG_MESSAGE_TO_OM);
                                }

                        }

                } // end if

                return msg;
        }

        @Override
        protected void setUp() {
                super.setUp();

                try {
                        // Only agent task instances carry an agent; any other type is reported as
                        // a RuntimeException with the cast failure as its cause.
                        AgentTaskInstance agentTask = (AgentTaskInstance) ctx_.getTaskInstance();
                        this.agent = agentTask.getAgent();
                } catch (ClassCastException e) {
                        throw new RuntimeException("Task is not an agent task", e);
                }

                // The agent is published both as context data and on the context itself, after the
                // field is set, so later readers of the context see the same agent.
                ctx_.addContextData(AGENT_DETAILS_KEY, this.agent);

                ctx_.setAgent(this.agent);
        }

        
        /**
         * Returns true only when the channel opened. A connection failure is raised as an alert
         * and yields false rather than an exception. checkInterrupt runs both before connecting
         * and after the attempt.
         */
        protected boolean initChannel() throws InterruptedException {
                // Open a socket
                boolean opened = false;
                checkInterrupt();


                setRunningStatusAndLogInfo(CONNECTING_TO_AGENT_ON_PORT,
                                                  getAgent().getHostname(),
                                                  getAgent().getPortNumberString());

                try {
                        // The channel is built from this task and stored in the field before
                        // open(), so the field holds it even if open() throws.
                        channel = new SocketTaskWorkerChannel(this);
                        channel.open();
                        opened = true;

                        setRunningStatusAndLogInfo(CONNECTED_TO_AGENT_ON_PORT_SUCCESSFULYY,
                                                          getAgent().getHostname(),
                                                          getAgent().getPortNumberString());
                } catch (AgentWorkerException e) {
                        alertErrorWithException(e,
                                                       CONNECT_AGENT_FAILED_ALERT,
                                                       "Errors.Main.connecting-to-agent-at-port-failed",
                                                       getAgent().getHostname(),
                                                       getAgent().getPortNumberString());
                }

                checkInterrupt();

                return opened;


        }

        /**
         * Attaches the agent's SEVERE-level messages from the channel to the given alert and then
         * saves the alert; messages at lower levels are not attached. Does nothing when there is
         * no channel or no alert.
         */
        protected void addAgentLogMessagesToAlert(TaskAlert alert){	
                // Check for agent log messages we need to save
                if(channel == null || alert == null) return; // If the channel isn't opened there's no point in checking messages.
		
                List<TaskLogMessage> agentLogMessages = channel.getAndClearAgentTaskLogMessages();
		// An empty list ends the method before the merge, so the alert is saved again only when
		// the channel returned messages, even if none of them were SEVERE.
		if(agentLogMessages.isEmpty()) { return; }

		for (TaskLogMessage agentLogMessage : agentLogMessages) {
			if(agentLogMessage.getMessageLevel() == Level.SEVERE) /* Only show errors */ {
				alert.addTaskLogMessage(agentLogMessage);
			}
		}
		
		try {		
			// The alert is already in the context; only the added messages are saved.
			EntityManagerFacade.merge(alert);
		} catch (PersistenceException e) {
			// A save failure is logged and not rethrown, so raising the alert itself still
			// succeeds.
			logErrorException(e, COULD_NOT_SAVE_ALERT_TO_OM);
		}
	
	}
	
	@Override
	public TaskAlert alertErrorWithException(LocalizedException e,TaskAlert alert, String I18N_message, Serializable... message_args) {
		// The base class creates or fills the alert first. The agent messages are then attached to
		// whatever alert it returns, and that same alert is what the caller receives.
		alert = super.alertErrorWithException(e,alert, I18N_message, message_args);
		addAgentLogMessagesToAlert(alert);
		return alert;
	}
	
	@Override
	public TaskAlert alertError(TaskAlert alert, String I18N_message, Serializable... message_args) {
		// Same pattern as above, for plain error alerts.
		alert = super.alertError(alert, I18N_message, message_args);
		addAgentLogMessagesToAlert(alert);
		return alert;
	}
	
	@Override
	public TaskAlert alertWarn(TaskAlert alert, String I18N_message, Serializable... message_args) {
		// Warning alerts also gather the agent's SEVERE messages, not its warning-level ones.
		alert = super.alertWarn(alert, I18N_message, message_args);
		addAgentLogMessagesToAlert(alert);
		return alert;
	}

    /**
     * Authenticate with the connected agent.
     *
     * @return true if authentication succeeded.
     */
    protected boolean authenticate() throws InterruptedException {
        boolean authenticated = false;

        AgentAuthenticationWorker authWorker = null;
        checkInterrupt();
        setRunningStatus(AUTHENTICATING_AGENT);

        try {
            // The worker talks to the agent over the channel opened by initChannel, so
            // authenticate must follow a successful initChannel.
            authWorker = new AgentAuthenticationWorker(ctx_,
                    agent,
                    channel,
                    false
            );

            authWorker.run();


            // Keeps the OS flags reported during authentication for later commands.
            this.osFlags = authWorker.getOsType();

            // The worker may have updated the agent entity from what the agent reported, and only
            // then is it merged. A failed merge is logged and does not fail authentication.
            if (authWorker.isAgentChanged()) {

                try {
                    EntityManagerFacade.merge(agent);
                } catch (PersistenceException e) {
                    logger.error(e, "Errors.Main.could-not-save-agent-to-om");
                }

            }

            authenticated = true;

        } catch (AgentWorkerException e) {
            // A failure becomes an alert and a false return rather than an exception.
            alertErrorWithException(e,
                    AUTHENTICATE_AGENT_FAILED_ALERT,
                    "Errors.Main.authenticating-with-agent-failed",
                    getAgent().getHostname()
            );

        } // end catch


        return authenticated;
    }

    protected boolean connectAndAuthenticate() throws InterruptedException {

        // The channel is opened before authenticating, and the method stops at the first failure.
        // Each step has already raised its own alert, so the caller needs only the boolean.
        boolean channelOpen = initChannel();
        if (!channelOpen) {
            return false;
        }

        boolean authenticated = authenticate();
        if (!authenticated) {
            return false;
        }

        // At this point we should have a channel open we are ready to send
        // commands and receive information.
        return true;
    }

    protected void closeConnection() {

        // Closing is skipped when no channel was created, when it never opened or when it is
        // already closed, so this can be called after any outcome of connectAndAuthenticate.
        if (this.channel != null && this.channel.isOpen()) {
            try {
                channel.close();
            } catch (IOException e) {
                // The IOException is wrapped so that it carries the localized key and message into
                // the alert. It is not rethrown, so closing never fails the caller.
                AgentWorkerException aex = new AgentWorkerException(e,
                        ERROR_CLOSING_SOCKET_CHANNEL,
                        e.getLocalizedMessage()
                );
                
                this.assureAlertErrorWithException(aex,
                                                          DISCONNECT_AGENT_FAILED_ALERT,
                                                          ERROR_CLOSING_SOCKET_CHANNEL,
                                                          e.getLocalizedMessage()
                );


            }
        }
    }

}
