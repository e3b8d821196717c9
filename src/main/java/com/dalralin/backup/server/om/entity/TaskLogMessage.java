/*
 * Persists one log entry for a task run as a message key, a level, a timestamp and a list of
 * serializable parameters rather than formatted text. Each entry links to its TaskExecutionContext
 * by a two-column foreign key. Server code builds entries through the level-named factories, which
 * stamp the current time and mark the source as SERVER. Messages relayed from an agent go through
 * AGENT_MESSAGE instead, which keeps the agent's own time and stores the raw text as the only
 * parameter of a pass-through key. Identity comes from the database-generated id, so before saving
 * an entry equals only itself.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import mazz.i18n.annotation.I18NMessage;

import org.hibernate.annotations.Index;

@Entity
public class TaskLogMessage implements BaseEntity<Long> {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The pattern {0} renders the first parameter unchanged, so agent text passed as that
	 * parameter appears verbatim.
	 */
	@I18NMessage("{0}")
	public static final String AGENT_TASK_MESSAGE_STRING = "Messages.Main.agent-task-message-string";
	
	/**
	 * IDENTITY generation leaves id null until the row is inserted, and equals and hashCode both
	 * depend on that.
	 */
	@Id
	@GeneratedValue(strategy=GenerationType.IDENTITY)
	protected Long id;

	/**
	 * The join uses the context's two UUID halves, and optional=false means an entry cannot be
	 * persisted without a context.
	 */
	@ManyToOne(optional = false)
	@JoinColumns(value = {
			@JoinColumn(name = "taskExecutionContextIDLeast", referencedColumnName = "taskExecutionContextIDLeast"),
			@JoinColumn(name = "taskExecutionContextIDMost", referencedColumnName = "taskExecutionContextIDMost") })
	protected TaskExecutionContext taskExecutionContext;
	
	public static enum LogMessageSource{
		SERVER,
		AGENT
	}
	/**
	 * Defaults to SERVER, so entries built through the no-argument path count as server messages
	 * unless the source is changed.
	 */
	@Column(nullable = false)
	private LogMessageSource messageSource = LogMessageSource.SERVER;
	/**
	 * Date that the message was generated.
	 */
	@Index(name = "MESSAGETIMEINDEX")
	@Column(nullable = false)
	protected Date messageTime;

	/**
	 * Message key.
	 */
	@Column(nullable = false)
	protected String messageKey;

	/**
	 * Message Level
	 */
	@Column(nullable = false)
	protected Level messageLevel;

	/**
	 * Message Parameters
	 */
	@Column(nullable = false, length = 32672)
	protected ArrayList<Serializable> messageParameters = new ArrayList<Serializable>();
	
	
	
	/**
	 * Each level factory delegates to the four-argument constructor, so the time is taken at
	 * creation and the source is SERVER. Calling one with no parameters gives an empty parameter
	 * list.
	 */
	public static TaskLogMessage SEVERE(TaskExecutionContext ctx, String key, Serializable ...parameters){
		return new TaskLogMessage(ctx, Level.SEVERE, key, parameters);
	}
	public static TaskLogMessage WARNING(TaskExecutionContext ctx, String key, Serializable ...parameters){
		return new TaskLogMessage(ctx, Level.WARNING, key, parameters);
	}
	public static TaskLogMessage INFO(TaskExecutionContext ctx, String key,  Serializable ...parameters){
		return new TaskLogMessage(ctx, Level.INFO, key, parameters);
	}
	public static TaskLogMessage CONFIG(TaskExecutionContext ctx, String key,  Serializable ...parameters){
		return new TaskLogMessage(ctx, Level.CONFIG, key, parameters);
	}
	
	/**
	 * Keeps the agent-supplied time dt and stores msg as the sole parameter. For example,
	 * AGENT_MESSAGE(ctx, Level.INFO, t, "done") yields key AGENT_TASK_MESSAGE_STRING, source
	 * AGENT, time t and parameters ["done"].
	 */
	public static TaskLogMessage AGENT_MESSAGE(TaskExecutionContext ctx, Level lvl, Date dt, String msg){
		return new TaskLogMessage(ctx, LogMessageSource.AGENT, lvl, AGENT_TASK_MESSAGE_STRING, dt, msg);
	}

	/**
	 * Constructor.
	 * 
	 * @param messageKey
	 *            Message key
	 * @param messageLevel
	 *            Message level
	 * @param parameters
	 *            parameters for the message.
	 */
	public TaskLogMessage(TaskExecutionContext parent, Level messageLevel, String messageKey, Serializable... parameters) {
		// Calendar.getInstance().getTime() captures the current moment; the resulting Date does
		// not depend on the time zone.
		this(parent, LogMessageSource.SERVER, messageLevel, messageKey, Calendar.getInstance().getTime(), parameters);
	}

	/**
	 * Constructor.
	 * 
	 * @param messageKey
	 *            Message key
	 * @param messageLevel
	 *            Message level
	 * @param messageTime
	 *            Date the message occurred
	 * @param parameters
	 *            parameters for the message.
	 */
	public TaskLogMessage(TaskExecutionContext parent, LogMessageSource source, Level messageLevel, String messageKey, Date messageTime,
			Serializable... parameters) {
		super();
		this.taskExecutionContext = parent;
		this.messageSource = source;
		this.messageKey = messageKey;
		this.messageLevel = messageLevel;
		this.messageTime = messageTime;
		// Copies the varargs one element at a time into the list created by the field initializer.
		// A null array makes this loop throw NullPointerException, while a null element is stored
		// as-is.
		for (Serializable parameter : parameters) {
			this.messageParameters.add(parameter);
		}
	}

	/**
	 * Default constructor for Hibernate.
	 */
	public TaskLogMessage() {
		// Delegates to the id constructor with null, so only the field initializers apply: source
		// SERVER and an empty parameter list. The time, key and level stay null until Hibernate
		// fills them.
		this(null);
	}

	/**
	 * Constructor with a given id.
	 */
	public TaskLogMessage(Long id) {
		super();
		this.id = id;
	}

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
	
	@Transient
	public TaskExecutionContext getTaskExecutionContext() {
		return taskExecutionContext;
	}

	public void setTaskExecutionContext(TaskExecutionContext taskExecutionContext) {
		this.taskExecutionContext = taskExecutionContext;
	}

	public LogMessageSource getMessageSource() {
		return messageSource;
	}
	public void setMessageSource(LogMessageSource messageSource) {
		this.messageSource = messageSource;
	}

	public Date getMessageTime() {
		return messageTime;
	}

	public void setMessageTime(Date messageTime) {
		this.messageTime = messageTime;
	}

	/**
	 * Retrieves the message key.
	 * 
	 * @return the message key
	 */
	public String getMessageKey() {
		return messageKey;
	}

	/**
	 * Sets the message key.
	 */
	public void setMessageKey(String messageKey) {
		this.messageKey = messageKey;
	}

	public Level getMessageLevel() {
		return messageLevel;
	}

	public void setMessageLevel(Level messageLevel) {
		this.messageLevel = messageLevel;
	}

	/**
	 * Returns the live list, not a copy, so a caller that adds to it changes the parameters that
	 * get persisted.
	 */
	public List<Serializable> getMessageParameters() {
		return messageParameters;
	}

	public void setMessageParameters(ArrayList<Serializable> messageParameters) {
		this.messageParameters = messageParameters;
	}

	/**
	 * Equality depends only on the database id. Two messages with the same id are equal whatever
	 * their content; a message without an id yet equals only itself.
	 */
	@Override
	public boolean equals(java.lang.Object object) {
		if ((object != null) && (object instanceof TaskLogMessage)) {
			TaskLogMessage castObj = (TaskLogMessage) object;
			return this.id == null ? this == castObj : this.id.equals(castObj.id);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// All unsaved entries hash to 0, which is consistent with equals. The hash changes once
		// the database assigns the id on insert.
		return id == null ? 0 : id.hashCode();
	}
}
