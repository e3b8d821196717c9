/*
 * Base for task workers. It holds an optional TaskExecutionContext and its TaskSignal, and routes
 * status, logging, context data and alerts through them. The status, context-data and alert
 * helpers check for a missing context and skip their work, so a worker can run without one. An
 * alert is built by logging the message, creating TaskLogMessage entries on the context, attaching
 * them to a TaskAlert, persisting the entries, merging the alert and registering the merged copy
 * on the context. The assure variants reuse an alert that already has the key.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.TaskAlert;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskExecutionContextData;
import com.dalralin.backup.server.om.entity.TaskLogMessage;
import com.dalralin.backup.server.om.task.TaskSignal;
import com.dalralin.backup.server.task.BaseTask;
import com.dalralin.util.LocalizedException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;

public abstract class BaseWorker {
	private static final Logger logger = LoggerFactory.getLogger(BaseWorker.class);
	
	protected TaskExecutionContext ctx = null;
	/**
	 * Taken from the context once at construction; checkInterrupt uses this copy, and
	 * saveTaskExecutionContext puts it back on the merged context.
	 */
	protected TaskSignal signal = null;
	
	public BaseWorker(TaskExecutionContext ctx) {
		this.ctx = ctx;
		if(this.ctx != null) {
			this.signal = ctx.getTaskSignal();
		}
	}
	
	/**
	 * Does nothing without both a context and a signal; otherwise the signal decides whether to
	 * throw InterruptedException.
	 */
	public void checkInterrupt() throws InterruptedException {
		if(this.ctx != null && this.signal != null) {
			signal.checkInterrupt();
		}
	}
	
	public void setVerboseRunningStatus(String runningStatus, Serializable... args) {
		if(ctx != null) {
			ctx.setVerboseRunningStatus(runningStatus, args);
		}
	}
	
	public void setRunningStatus(String runningStatus, Serializable... args) {
		if(ctx != null) {
			ctx.setRunningStatus(runningStatus, args);
		}
	}
	
	/**
	 * Sets the running status and logs it as info.
	 * Alias for:
	 * 		this.setRunningStatus(messageKey, args);
	 * 		this.info(messageKey, args);
	 * @param messageKey
	 * @param args
	 */
	public void setRunningStatusAndLogInfo(String messageKey, Serializable... args) {
		setRunningStatus(messageKey,args);
		info(messageKey,args);
	}
	
	/**
	 * Each call creates a new facade, while the methods in this class call EntityManagerFacade's
	 * static methods directly.
	 */
	protected EntityManagerFacade getEntityManagerFacade() {
		return new EntityManagerFacade();
	}
	
	public TaskExecutionContext getTaskExecutionContext() {
		return this.ctx;
	}
	
	/**
	 * Saves #ctx member to EntityManagerFacade
	 */
	public void saveTaskExecutionContext() {
		// Requires a non-null ctx whose row is stored, because both ctx and storedContext are
		// dereferenced without checks. A task instance or schedule missing from the stored row is
		// cleared on ctx before the merge.
		TaskExecutionContext storedContext = EntityManagerFacade.find(TaskExecutionContext.class,ctx.getId());
		if(storedContext.getTaskInstance() == null) {
			ctx.setTaskInstance(null);
		}
		if(storedContext.getTaskSchedule() == null) {
			ctx.setTaskSchedule(null);
		}
		try {
			// Data and both running statuses are captured before the merge and put back on the
			// object merge returns, which replaces ctx.
			Map<String,TaskExecutionContextData> data = ctx.getData();
			
			String runningStatus = ctx.getRunningStatusKey();
			ArrayList<Serializable> runningStatusParam = ctx.getRunningStatusParameters();
			
			String runningStatusVerbose = ctx.getVerboseRunningStatusKey();
			ArrayList<Serializable> runningStatusVerboseParam = ctx.getVerboseRunningStatusParameters();
			
			ctx = EntityManagerFacade.merge(ctx);
			ctx.setData(data);
			ctx.setRunningStatusFromList(runningStatus, runningStatusParam);
			ctx.setVerboseRunningStatusFromList(runningStatusVerbose, runningStatusVerboseParam);
			
			// The signal held since construction is attached to the merged context.
			if(this.signal != null){
				ctx.setTaskSignal(this.signal);
			}
		} catch (PersistenceException e) {
			// A failed save is logged and not thrown; if merge itself fails, ctx keeps the object
			// it had before.
			logErrorException(e,"Messages.Main.could-not-save-task-execution-context");
		}
	}
	
	public void error(String msgKey, Serializable... varArgs) {
		BaseTask.error(this.ctx, msgKey, varArgs);
	}

	public void info(String msgKey, Serializable... varArgs) {
		BaseTask.info(this.ctx, msgKey, varArgs);
	}

	public void trace(String msgKey, Serializable... varArgs) {
		BaseTask.trace(this.ctx, msgKey, varArgs);
	}

	public void warn(String msgKey, Serializable... varArgs) {
		BaseTask.warn(this.ctx, msgKey, varArgs);
	}

	public abstract void run() throws AgentWorkerException, InterruptedException;

	
	/**
	 * Adds context data and saves the context
	 * @param key
	 * @param val
	 */
	public void setContextData(String key, Serializable val) {
		// Each call saves the whole context, so adding n keys one at a time costs n saves, while
		// the map overload saves once.
		if(ctx != null) {
			ctx.addContextData(key, val);
			saveTaskExecutionContext();
		}
	}
	
	public void setContextData(Map<String,Serializable> data) {
		if(ctx != null) {
			// An empty map still leads to one save.
			for(String key : data.keySet()) {
				ctx.addContextData(key, data.get(key));
			}
			this.saveTaskExecutionContext();
		}
	}
	
	/*** Logging Helper Methods */
	void logInfo(String messageKey, Serializable... args) {
		BaseTask.logInfo(this.getTaskExecutionContext(), messageKey, args);
	}
	
	void logWarn(String messageKey, Serializable... args) {
		BaseTask.logWarn(this.getTaskExecutionContext(), messageKey, args);
	}
	
	void logError(String messageKey, Serializable... args) {
		BaseTask.logError(this.getTaskExecutionContext(), messageKey, args);
	}
	
	void logErrorException(LocalizedException e,String messageKey, Serializable... args) {
		BaseTask.logErrorException(this.getTaskExecutionContext(), e, messageKey, args);
	}
	
	void logWarnException(LocalizedException e,String messageKey, Serializable... args) {
		BaseTask.logWarnException(this.getTaskExecutionContext(), e, messageKey, args);
	}
	
	/**** TaskAlert Methods ****/
	
	/**
	 * Creates a TaskAlert with the given alertKey and adds an error TaskLogMessage to it
	 * @param alertKey
	 * @param messageKey
	 * @param args
	 * @return
	 */
	public TaskAlert alertError(String alertKey, String messageKey, Serializable... args) {
		// Returns null when there is no context.
		TaskAlert alert = null;
		if(ctx != null) {
			alert = this.alertError(ctx.alert(alertKey), messageKey, args);
		}
		return alert;
	}
	
	/**
	 * Creates a new TaskLogMessage with the given messageKey and args and adds it to alert. Persists the message and merges alert.
	 * @param alert
	 * @param messageKey
	 * @param args
	 * @return
	 */
	public TaskAlert alertError(TaskAlert alert, String messageKey, Serializable... args) {
		TaskAlert ret = null;
		// Logged even without a context, but the TaskLogMessage and its persistence need one, and
		// then alert must be non-null.
		logError(messageKey,args);	
		if(ctx != null) {
			TaskLogMessage msg = ctx.error(messageKey, args);
			alert.addTaskLogMessage(msg);
			try {
				// The message is persisted before the alert that refers to it is merged; if either
				// step fails, ret stays null and no alert is registered on the context.
				EntityManagerFacade.persist(msg);			
				ret = EntityManagerFacade.merge(alert);
				ctx.addTaskAlert(ret);
			} catch (PersistenceException e) {
				logErrorException(e, "Messages.Main.could-not-save-alert-to-om");
			}
		}
		return ret;
	}
	
	public TaskAlert alertWarn(String alertKey, String messageKey, Serializable... args) {
		TaskAlert alert = null;
		if(ctx != null) {
			alert = this.alertWarn(ctx.alert(alertKey), messageKey, args);
		}
		return alert;
	}
	
	/**
	 * Same steps as the error variant, but at warning level.
	 */
	public TaskAlert alertWarn(TaskAlert alert, String messageKey, Serializable... args) {
		TaskAlert ret = null;
		logWarn(messageKey,args);
		if(ctx != null) {
			TaskLogMessage msg = ctx.warn(messageKey, args);
			
			alert.addTaskLogMessage(msg);
			try {
				EntityManagerFacade.persist(msg);
				ret = EntityManagerFacade.merge(alert);
				ctx.addTaskAlert(ret);		
			} catch (PersistenceException e) {
				logErrorException(e, "Messages.Main.could-not-save-alert-to-om");
			}
			
		}
		return ret;
	}
	
	
	public TaskAlert alertErrorWithException(LocalizedException e, String alertKey, String messageKey, Serializable... args) {
		TaskAlert alert = null;
		if(ctx != null) {
			alert = this.alertErrorWithException(e,ctx.alert(alertKey), messageKey, args);
		}
		return alert;
	}
	
	public TaskAlert alertErrorWithException(LocalizedException e,TaskAlert alert, String messageKey,Serializable... args) {
		TaskAlert ret = null;
		// The alert receives two entries: the caller's message and one built from the exception's
		// own key and arguments.
		logErrorException(e,messageKey,args);		
		if(ctx != null) {
			TaskLogMessage msg = ctx.error(messageKey, args);
			alert.addTaskLogMessage(msg);
			TaskLogMessage exceptionMsg = ctx.error(e.getMsgKey(),e.getVarArgs());
			alert.addTaskLogMessage(exceptionMsg);
			try {
				EntityManagerFacade.persist(msg);
				EntityManagerFacade.persist(exceptionMsg);
				ret = EntityManagerFacade.merge(alert);
				ctx.addTaskAlert(ret);
			} catch (PersistenceException persistException) {
				logErrorException(persistException, "Messages.Main.could-not-save-alert-to-om");
			}
			
		}
		return ret;
	}
	
	public void assureAlertErrorWithException(LocalizedException e, String alertKey, String messageKey, Serializable... args) {
		TaskAlert alert = null;
		if(ctx != null) {
			// An alert already on the context with this key gets the new messages, instead of
			// ctx.alert being called for the key.
			if((alert = ctx.containsAlertWithKey(alertKey)) != null) {
				alertErrorWithException(e, alert,messageKey, args);
			}else {
				alertErrorWithException(e, alertKey,messageKey, args);
			}
		}
	}
	
	public void assureAlertError(String alertKey, String messageKey, Serializable... args) {
		TaskAlert alert = null;
		if(ctx != null) {
			if((alert = ctx.containsAlertWithKey(alertKey)) != null) {
				alertError(alert,messageKey, args);
			}else {
				alertError(alertKey,messageKey, args);
			}
		}
	}
	
	
	public TaskAlert alertWarnWithException(LocalizedException e, String alertKey, String messageKey, Serializable... args) {
		TaskAlert alert = null;
		if(ctx != null) {
			alert = this.alertWarnWithException(e,ctx.alert(alertKey), messageKey, args);
		}
		return alert;
	}
	
	public TaskAlert alertWarnWithException(LocalizedException e,TaskAlert alert, String messageKey,Serializable... args) {
		TaskAlert ret = null;
		// The log entry uses logErrorException, while the entries added to the alert are warnings.
		logErrorException(e,messageKey,args);		
		if(ctx != null) {
			TaskLogMessage msg = ctx.warn(messageKey, args);
			alert.addTaskLogMessage(msg);
			TaskLogMessage exceptionMsg = ctx.warn(e.getMsgKey(),e.getVarArgs());
			alert.addTaskLogMessage(exceptionMsg);
			try {
				EntityManagerFacade.persist(msg);
				EntityManagerFacade.persist(exceptionMsg);
				ret = EntityManagerFacade.merge(alert);
				ctx.addTaskAlert(ret);
			} catch (PersistenceException persistException) {
				logErrorException(persistException, "Messages.Main.could-not-save-alert-to-om");
			}
			
		}
		return ret;
	}
	
	public void assureAlertWarnWithException(LocalizedException e, String alertKey, String messageKey, Serializable... args) {
		TaskAlert alert = null;
		if(ctx != null) {
			// Looks up an existing alert with the same key before falling back to ctx.alert.
			if((alert = ctx.containsAlertWithKey(alertKey)) != null) {
				alertWarnWithException(e, alert,messageKey, args);
			}else {
				alertWarnWithException(e, alertKey,messageKey, args);
			}
		}
	}
	
	public void assureAlertWarn(String alertKey, String messageKey, Serializable... args) {
		TaskAlert alert = null;
		if(ctx != null) {
			// Adds the warning to an existing alert with this key when the context has one.
			if((alert = ctx.containsAlertWithKey(alertKey)) != null) {
				alertWarn(alert,messageKey, args);
			}else {
				alertWarn(alertKey,messageKey, args);
			}
		}
	}
}
