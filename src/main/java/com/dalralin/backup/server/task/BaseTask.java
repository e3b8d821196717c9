/*
 * Common base for server tasks. It holds the task execution context and its signal, and turns
 * localized message keys into log lines, persisted task log messages and task alerts attached to
 * the context. Static helpers take the context explicitly and skip the context work when it is
 * null; instance wrappers pass the task's own context. Raising an error alert sets the
 * errorDuringExecution flag. finish reads that flag together with the signal's interrupt state to
 * choose CANCELLED, FINISHED or ERROR, then saves the context. setUp must run before logging,
 * because the log description reads the task instance it stores in the context data.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.TaskAlert;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskExecutionContextData;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.entity.TaskLogMessage;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.om.task.Task;
import com.dalralin.backup.server.om.task.TaskSignal;
import com.dalralin.util.LocalizedException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public abstract class BaseTask implements Task {

	@I18NMessage("TASK({0}): {1}")
	public static final String TASK_LOG_MESSAGE = "Messages.Main.task-log-message";

	@I18NMessage("Task Finished")
	public static final String TASK_FINISHED = "Errors.Main.task-finished";
	
	@I18NMessage("Task Canceled")
	public static final String TASK_CANCELED = "Errors.Main.task-canceled";
	
	@I18NMessage("Task Interrupted")
	public static final String TASK_INTERRUPTED = "Errors.Main.task-interrupted";
	
	@I18NMessage("Task Interrupted")
	public static final String TASK_INTERRUPTED_ALERT = "Alerts.Main.task-interrupted";	
	
	@I18NMessage("Task Interrupted: cause ({0})")
	public static final String TASK_INTERRUPTED_LOG_MESSAGE = "Errors.Main.task-interrupted-log-message";	
	
	@I18NMessage("Could not save task execution context")
	public static final String COULD_NOT_SAVE_TASK_EXECUTION_CONTEXT = "Messages.Main.could-not-save-task-execution-context";
	
	@I18NMessage("Could not save log message to OM")
	public static final String COULD_NOT_SAVE_LOG_MESSAGE_TO_OM = "Messages.Main.could-not-save-log-message-to-om";

	@I18NMessage("Could not save alert to OM")
	public static final String COULD_NOT_SAVE_ALERT_TO_OM = "Messages.Main.could-not-save-alert-to-om";
	
	@I18NMessage("Could not set running status")
	public static final String COULD_NOT_SET_RUNNING_STATUS = "Messages.Main.could-not-set-running-status";
	
	@I18NMessage("Restore Files")
	public static final String RESTORE_FILES_TASK = "Messages.Main.restore-files-task";
	
	@I18NMessage("Merge Recovery Points")
	public static final String MERGE_RECOVERY_POINTS_TASK = "Messages.Main.merge-recovery-points-task";
	
	@I18NMessage("Data Protection Policy")
	public static final String DATA_PROTECTION_POLICY_TASK = "Messages.Main.data-protection-policy-task";
	
	@I18NMessage("Vacuum")
	public static final String VACUUM_TASK = "Messages.Main.vacuum-task";
	
	@I18NMessage("Unrecognized Task Class")
	public static final String UNRECOGNIZED_TASK_CLASS = "Messages.Main.unrecognized-task";

	private static final long serialVersionUID = 1L;
	
	/**
	 * Every log line goes through TASK_LOG_MESSAGE, with the task description as the first
	 * argument and the already localized message text as the second.
	 */
	private static final Logger logger = LoggerFactory.getLogger( BaseTask.class );
	protected void setUp(){
		// getTaskLogDescription casts this entry to TaskInstance and reads its description, so
		// subclasses that override setUp call this first.
		ctx_.addContextData(TASK_INSTANCE_DETAILS_KEY, ctx_.getTaskInstance());
	};
	
	public static final String TASK_INSTANCE_DETAILS_KEY = "taskInstanceDetails";
	
	/**
	 * Maps each of the four known task classes to the message key of its display name; it is
	 * filled once in the static block and only read afterwards.
	 */
	final static Map<Class<? extends Task>, String> classMap;
    static
    {
    	classMap = new HashMap<Class<? extends Task>, String>();

    	classMap.put( DataProtectionPolicyTask.class     , DATA_PROTECTION_POLICY_TASK   );
    	classMap.put( FileRestoreTask.class     , RESTORE_FILES_TASK   );
    	classMap.put( MergeRecoveryPointsTask.class     , MERGE_RECOVERY_POINTS_TASK   );
    	classMap.put( VacuumTask.class     , VACUUM_TASK   );
    	
    }
	
    public static String getTaskClassNameMsgKey( Class<? extends Task> taskClass ){
    	// The lookup uses the exact class, so a subclass of a mapped class is not matched. For
    	// example, VacuumTask gives VACUUM_TASK, while any unmapped class gives
    	// UNRECOGNIZED_TASK_CLASS.
    	if ( classMap.containsKey( taskClass )){
    		return classMap.get( taskClass );
    	}
    	return UNRECOGNIZED_TASK_CLASS;
    	
    }
	
	// run time memory resources
	protected TaskExecutionContext ctx_ = null;
	/**
	 * Taken from the context only in the constructor; replacing the context through
	 * setTaskExecutionContext leaves this signal as it was.
	 */
	protected TaskSignal signal_ = null;
	/**
	 * Set to true by alertError and alertErrorWithException; finish turns it into the ERROR state
	 * when no interrupt is pending.
	 */
	protected boolean errorDuringExecution_ = false;

	public BaseTask(TaskExecutionContext ctx) {
		ctx_ = ctx;
		// A null context is accepted; signal_ then stays null, and the methods that delegate to
		// the signal need it set.
		if ( ctx_ != null ) {
			signal_ = ctx_.getTaskSignal();
		}
	}

	@Override
	public TaskExecutionContext getTaskExecutionContext() {
		return ctx_;
	}

	@Override
	public void setTaskExecutionContext(TaskExecutionContext ctx) {
		ctx_ = ctx;
	}

	
	/**
	 * Prefers the instance's own description and otherwise uses the localized task class name.
	 * This needs the "taskInstanceDetails" entry added by setUp(). Workers run without a task
	 * (null context) get the generic name.
	 */
	public static String getTaskLogDescription(TaskExecutionContext ctx) {	
		if (ctx == null) {
			return logger.getMsgString(UNRECOGNIZED_TASK_CLASS);
		}
		// The instance's own description wins. When it is null, the localized name of the
		// context's task class is used: a VacuumTask context with no description logs as "Vacuum".
		if (((TaskInstance)ctx.getContextData(TASK_INSTANCE_DETAILS_KEY)).getDescription() != null) {
			return ((TaskInstance)ctx.getContextData(TASK_INSTANCE_DETAILS_KEY)).getDescription();
		}
		return logger.getMsgString( getTaskClassNameMsgKey(ctx.getTaskClass()) ); 
	}
	
	
	public static void logTrace(TaskExecutionContext ctx, String msgKey, Serializable... varArgs) {
		// The message key is localized with its arguments first, then placed into TASK_LOG_MESSAGE
		// after the task description. The other log helpers below follow the same pattern at their
		// own levels.
		if (logger != null)
			logger.trace(TASK_LOG_MESSAGE, getTaskLogDescription(ctx), logger.getMsgString(msgKey, varArgs));	
	}

	public static void logInfo(TaskExecutionContext ctx, String msgKey, Serializable... varArgs) {
		if (logger != null)
			logger.info(TASK_LOG_MESSAGE, getTaskLogDescription(ctx), logger.getMsgString(msgKey, (Object[]) varArgs));
	}

	public static void logWarn(TaskExecutionContext ctx, String msgKey, Serializable... varArgs) {
		if (logger != null)
			logger.warn(TASK_LOG_MESSAGE, getTaskLogDescription(ctx), logger.getMsgString(msgKey, varArgs));
	}

	public static void logError(TaskExecutionContext ctx, String msgKey, Serializable... varArgs) {
		if (logger != null)
			logger.error(TASK_LOG_MESSAGE, getTaskLogDescription(ctx), logger.getMsgString(msgKey, varArgs));
	}

	public static void logErrorException(TaskExecutionContext ctx, LocalizedException e, String msgKey, Serializable... varArgs) {
		// The exception goes to the logger along with the formatted line, so its details appear
		// next to the task message.
		if (logger != null)
			logger.error(e, TASK_LOG_MESSAGE, getTaskLogDescription(ctx), logger.getMsgString(msgKey, varArgs));
	}

	public static void logWarnException(TaskExecutionContext ctx, LocalizedException e, String msgKey, Serializable... varArgs) {
		if (logger != null)
			logger.warn(e, TASK_LOG_MESSAGE, getTaskLogDescription(ctx), logger.getMsgString(msgKey, varArgs));
	}

	/**
	 * Logs the message and persists it as an info task log message.
	 */
	public static void info(TaskExecutionContext ctx, String msgKey, Serializable... varArgs) {
		logInfo(ctx, msgKey, varArgs);
		// Logging happens even without a context. The task log message is only created and
		// persisted when a context exists, and a failed persist is logged rather than thrown.
		// warn, error and trace follow the same steps.
		if (ctx != null) {
			TaskLogMessage tlm = ctx.info(msgKey, varArgs);
			try {
				EntityManagerFacade.persist(tlm);
			} catch (PersistenceException e1) {
				logErrorException(ctx, e1, COULD_NOT_SAVE_LOG_MESSAGE_TO_OM);
			}
		}
	}

	public static void warn(TaskExecutionContext ctx, String msgKey, Serializable... varArgs) {
		logWarn(ctx, msgKey, varArgs);
		if (ctx != null) {
			TaskLogMessage tlm = ctx.warn(msgKey, varArgs);
			try {
				EntityManagerFacade.persist(tlm);
			} catch (PersistenceException e1) {
				logErrorException(ctx, e1, COULD_NOT_SAVE_LOG_MESSAGE_TO_OM);
			}
		}
	}

	public static void error(TaskExecutionContext ctx, String msgKey, Serializable... varArgs) {
		logError(ctx, msgKey, varArgs);
		if (ctx != null) {
			TaskLogMessage tlm = ctx.error(msgKey, varArgs);
			try {
				EntityManagerFacade.persist(tlm);
			} catch (PersistenceException e1) {
				logErrorException(ctx, e1, COULD_NOT_SAVE_LOG_MESSAGE_TO_OM);
			}
		}
	}

	public static void trace(TaskExecutionContext ctx, String msgKey, Serializable... varArgs) {
		logTrace(ctx, msgKey, varArgs);
		if (ctx != null) {
			// Trace entries are created through the context's config method, not a separate trace
			// method.
			TaskLogMessage tlm = ctx.config(msgKey, varArgs);
			try {
				EntityManagerFacade.persist(tlm);
			} catch (PersistenceException e1) {
				logErrorException(ctx, e1, COULD_NOT_SAVE_LOG_MESSAGE_TO_OM);
			}
		}
	}
	
	
	public static void setVerboseRunningStatus(TaskExecutionContext ctx, String msgKey, Serializable... varArgs) {
		// Only updates the in-memory context; nothing is persisted until saveTaskExecutionContext
		// runs. Without a context the call does nothing.
		if (ctx != null) {
			ctx.setVerboseRunningStatus(msgKey,  varArgs);
		}
	}
	public static void setRunningStatus(TaskExecutionContext ctx, String msgKey, Serializable... varArgs) {
		if (ctx != null) {
			ctx.setRunningStatus(msgKey,  varArgs);
		}
	}

	public static void setRunningStatusAndLogInfo(TaskExecutionContext ctx, String msgKey, Serializable... varArgs) {
		// The same key and arguments become both the running status and a persisted info message.
		setRunningStatus(ctx, msgKey, varArgs);
		info(ctx, msgKey, varArgs);
	}

	
	void logInfo(String msgKey, Serializable... varArgs) {
		// Package-private shorthands that pass this task's current context to the static helpers.
		logInfo(this.getTaskExecutionContext(), msgKey, varArgs);
	}

	void logWarn(String msgKey, Serializable... varArgs) {
		logWarn(this.getTaskExecutionContext(), msgKey, varArgs);
	}

	void logError(String msgKey, Serializable... varArgs) {
		logError(this.getTaskExecutionContext(), msgKey, varArgs);
	}

	void logErrorException(LocalizedException e, String msgKey, Serializable... varArgs) {
		logErrorException(this.getTaskExecutionContext(), e, msgKey, varArgs);
	}

	void logWarnException(LocalizedException e, String msgKey, Serializable... varArgs) {
		logWarnException(this.getTaskExecutionContext(), e, msgKey, varArgs);
	}

	@Override
	public Boolean hasInterruptSignal() {
		// This and the signal methods below dereference signal_, so they need a task built with a
		// non-null context.
		return signal_.hasInterrupt();
	}

	@Override
	public void cancel() {
		signal_.stop(logger.getMsgString(TASK_CANCELED));
	}

	@Override
	public void kill(String msg) {
		signal_.kill(msg);
	}

	@Override
	public void stop(String msg) {
		signal_.stop(msg);
	}

	public void checkInterrupt() throws InterruptedException {
		// Declared to throw InterruptedException; whether it throws is decided by the signal.
		signal_.checkInterrupt();
	}

	@Override
	public Integer getPriority() {
		return ctx_ != null ? ctx_.getTaskPriority() : null;		
	}

	@Override
	public void finish() {
		// The completion time is stamped first. A pending interrupt takes precedence over the
		// error flag: the run ends CANCELLED with an alert carrying the signal's message, even if
		// errors were raised. Otherwise the flag chooses ERROR or FINISHED.
		ctx_.setCompletionTime(new Date());
		if (signal_.hasInterrupt()) {
			ctx_.setRunningStatus(TASK_INTERRUPTED);
			ctx_.setState(TaskState.CANCELLED);
			alertError(TASK_INTERRUPTED_ALERT, TASK_INTERRUPTED_LOG_MESSAGE, this.signal_.getMessage());
		} else {
			ctx_.setRunningStatus(TASK_FINISHED);
			if (!this.isErrorDuringExecution()) {
				ctx_.setState(TaskState.FINISHED);
			} else {
				ctx_.setState(TaskState.ERROR);
			}
		}
		// Saved last, so the final state, status and any interrupt alert are written together.
		saveTaskExecutionContext();
	}

	public void saveTaskExecutionContext() {

		// Reloads the stored copy by id. If it no longer references its task instance or schedule,
		// those links are cleared on ctx_ before merging, so the merge does not write them back.
		TaskExecutionContext tec = EntityManagerFacade.find(TaskExecutionContext.class, ctx_.getId());
		if (tec.getTaskInstance() == null) {
			ctx_.setTaskInstance(null);
		}
		if (tec.getTaskSchedule() == null) {
			ctx_.setTaskSchedule(null);
		}
		try {
			// merge returns the object that replaces ctx_. The data map, both running statuses
			// with their parameters, and the signal are read from the old object beforehand and
			// set on the new one afterwards.
			Map<String, TaskExecutionContextData> dataMap = ctx_.getData();
			String runningStatusKey = ctx_.getRunningStatusKey();
			ArrayList<Serializable> runningStatusParams = ctx_.getRunningStatusParameters();
			String verboseRunningStatusKey = ctx_.getVerboseRunningStatusKey();
			ArrayList<Serializable> verboseRunningStatusParams = ctx_.getVerboseRunningStatusParameters();

			ctx_ = EntityManagerFacade.merge(ctx_);

			ctx_.setData(dataMap);
			ctx_.setRunningStatusFromList(runningStatusKey, runningStatusParams);
			ctx_.setVerboseRunningStatusFromList(verboseRunningStatusKey, verboseRunningStatusParams);
			if (signal_ != null) {
				ctx_.setTaskSignal(signal_);
			}

		} catch (PersistenceException e) {
			// On failure ctx_ stays the unmerged object and the error is only logged.
			logErrorException(e, COULD_NOT_SAVE_TASK_EXECUTION_CONTEXT);
		}
	}

	public void info(String messageKey, Serializable... varArgs) {
		info(getTaskExecutionContext(), messageKey, varArgs);
	}

	public void warn(String messageKey, Serializable... varArgs) {
		warn(getTaskExecutionContext(), messageKey, varArgs);
	}

	public void setVerboseRunningStatus(String msgKey, Serializable... varArgs) {
		setVerboseRunningStatus(getTaskExecutionContext(), msgKey, varArgs);
	}
	
	public void setRunningStatus(String msgKey, Serializable... varArgs) {
		setRunningStatus(getTaskExecutionContext(), msgKey, varArgs);
	}
	
	public void setRunningStatusAndLogInfo(String msgKey, Serializable... varArgs) {
		setRunningStatusAndLogInfo(getTaskExecutionContext(), msgKey, varArgs);
	}

	public TaskAlert alertError(String key, String msgKey, Serializable... varArgs) {
		// A new alert is created through ctx_.alert(key); without a context nothing is created and
		// null is returned.
		TaskAlert ta = null;
		if (ctx_ != null) {
			ta = this.alertError(ctx_.alert(key), msgKey, varArgs);
		}
		return ta;
	}

	public TaskAlert alertError(TaskAlert ta, String messageKey, Serializable... varArgs) {
		// Marks the task as errored and logs even without a context.
		setErrorDuringExecution(true);
		logError(messageKey, varArgs);
		TaskAlert mta = null; 
		if (ctx_ != null) {
			TaskLogMessage tlm = ctx_.error(messageKey, varArgs);
			ta.addTaskLogMessage(tlm);
			try {
				mta = EntityManagerFacade.merge(ta);
				// The merged alert is added to the context only when it holds exactly one message,
				// i.e. the first time it is recorded. Reusing the same alert through
				// assureAlertError therefore appends messages without adding the alert again.
				// Returns null if there is no context or the merge fails.
				if (mta.getTaskLogMessageCollection().size() == 1) {
					ctx_.addTaskAlert(mta);
				}

			} catch (PersistenceException e1) {
				logErrorException(e1, COULD_NOT_SAVE_ALERT_TO_OM);
			}
		}
		return mta;
	}

	public TaskAlert alertWarn(String key, String msgKey, Serializable... varArgs) {
		TaskAlert ta = null;
		if (ctx_ != null) {
			ta = this.alertWarn(ctx_.alert(key), msgKey, varArgs);
		}
		return ta;
	}

	public TaskAlert alertWarn(TaskAlert ta, String messageKey, Serializable... varArgs) {
		// Same steps as alertError at warning level, except the error flag is left untouched.
		logWarn(messageKey, varArgs);
		TaskAlert mta = null; 
		if (ctx_ != null) {
			TaskLogMessage tlm = ctx_.warn(messageKey, varArgs);
			ta.addTaskLogMessage(tlm);
			try {
				mta = EntityManagerFacade.merge(ta);
				if (mta.getTaskLogMessageCollection().size() == 1) {
					ctx_.addTaskAlert(mta);
				}

			} catch (PersistenceException e1) {
				logErrorException(e1, COULD_NOT_SAVE_ALERT_TO_OM);
			}
		}
		return mta;
	}

	public TaskAlert alertErrorWithException(LocalizedException e, String key, String msgKey, Serializable... varArgs) {
		TaskAlert ta = null;
		if (ctx_ != null) {
			ta = this.alertErrorWithException(e, ctx_.alert(key), msgKey, varArgs);
		}
		return ta;
	}

	public TaskAlert alertErrorWithException(LocalizedException e, TaskAlert ta, String messageKey, Serializable... varArgs) {
		setErrorDuringExecution(true);
		logErrorException(e, messageKey, varArgs);
		TaskAlert mta = null;
		if (ctx_ != null) {
			TaskLogMessage tlm = ctx_.error(messageKey, varArgs);
			// After the main message, one error message is added for the exception and for each
			// following cause while the causes are LocalizedExceptions. For example, A caused by
			// localized B caused by an IOException adds messages for A and B. Unlike alertError,
			// the merged alert is added to the context on every call.
			ta.addTaskLogMessage(tlm);
			
			// record each localized exception in the cause chain
			Throwable cause = e;
			while(cause != null && cause instanceof LocalizedException) {
				LocalizedException le = (LocalizedException)cause;
				ta.addTaskLogMessage(ctx_.error(le.getMsgKey(), le.getVarArgs()));
				cause = le.getCause();
			}
			
			try {
				mta = EntityManagerFacade.merge(ta);
				ctx_.addTaskAlert(mta);

			} catch (PersistenceException e1) {
				logErrorException(e1, COULD_NOT_SAVE_ALERT_TO_OM);
			}
		}
		return mta;
	}
	
	public void assureAlertErrorWithException(LocalizedException e, String key, String msgKey, Serializable... varArgs) {

		TaskAlert ta = null;
		if (ctx_ != null) {
			// Reuses an alert with the same key already in the context, so repeated failures
			// collect their messages under one alert; otherwise a new alert is created. Without a
			// context nothing happens.
			if ((ta = ctx_.containsAlertWithKey(key)) != null) {
				this.alertErrorWithException(e, ta, msgKey, varArgs);
			} else {
				this.alertErrorWithException(e, key, msgKey, varArgs);
			}
		}
	}

	public void assureAlertError(String key, String msgKey, Serializable... varArgs) {

		TaskAlert ta = null;
		if (ctx_ != null) {
			if ((ta = ctx_.containsAlertWithKey(key)) != null) {
				this.alertError(ta, msgKey, varArgs);
			} else {
				this.alertError(key, msgKey, varArgs);
			}
		}
	}

	public TaskAlert alertWarnWithException(LocalizedException e, String key, String msgKey, Serializable... varArgs) {
		TaskAlert ta = null;
		if (ctx_ != null) {
			ta = this.alertWarnWithException(e, ctx_.alert(key), msgKey, varArgs);
		}
		return ta;
	}

	public TaskAlert alertWarnWithException(LocalizedException e, TaskAlert ta, String messageKey, Serializable... varArgs) {
		TaskAlert mta = null;
		
		// Warning variant: the main message is a warning, but cause-chain entries are still
		// recorded as errors. The error flag is not set, and a failed merge is logged as a
		// warning.
		logWarnException(e, messageKey, varArgs);
		if (ctx_ != null) {
			TaskLogMessage tlm = ctx_.warn(messageKey, varArgs);
			ta.addTaskLogMessage(tlm);
			
			// record each localized exception in the cause chain
			Throwable cause = e;
			while(cause != null && cause instanceof LocalizedException) {
				LocalizedException le = (LocalizedException)cause;
				ta.addTaskLogMessage(ctx_.error(le.getMsgKey(), le.getVarArgs()));
				cause = le.getCause();
			}
			
			try {
				mta = EntityManagerFacade.merge(ta);
				ctx_.addTaskAlert(mta);
			} catch (PersistenceException e1) {
				logWarnException(e1, COULD_NOT_SAVE_ALERT_TO_OM);
			}
		}
		return mta;
	}

	public void assureAlertWarnWithException(LocalizedException e, String key, String msgKey, Serializable... varArgs) {

		TaskAlert ta = null;
		if (ctx_ != null) {
			if ((ta = ctx_.containsAlertWithKey(key)) != null) {
				this.alertWarnWithException(e, ta, msgKey, varArgs);
			} else {
				this.alertWarnWithException(e, key, msgKey, varArgs);
			}
		}
	}

	public void assureAlertWarn(String key, String msgKey, Serializable... varArgs) {

		TaskAlert ta = null;
		if (ctx_ != null) {
			if ((ta = ctx_.containsAlertWithKey(key)) != null) {
				this.alertWarn(ta, msgKey, varArgs);
			} else {
				this.alertWarn(key, msgKey, varArgs);
			}
		}
	}

	public void setContextData(String key, Serializable value) {
		// Each call saves the whole context right away, and the map version adds all entries
		// before a single save. Without a context the data is dropped.
		if (ctx_ != null) {
			ctx_.addContextData(key, value);
			this.saveTaskExecutionContext();
		}
	}
	
	public void setContextData(Map<String, Serializable> dataMap) {
		if (ctx_ != null) {
			for(String key: dataMap.keySet()) {
				ctx_.addContextData(key, dataMap.get(key));
			}
			this.saveTaskExecutionContext();
		}
	}

	@Override
	public boolean isErrorDuringExecution() {
		return errorDuringExecution_;
	}

	@Override
	public void setErrorDuringExecution(boolean errorDuringExecution) {
		errorDuringExecution_ = errorDuringExecution;
	}
	
}
