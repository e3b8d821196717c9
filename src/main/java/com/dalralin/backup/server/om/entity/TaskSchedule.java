/*
 * Describes when a task instance runs: a frequency type, a cron entry, a priority, an enabled flag
 * and the last and next run times, along with the execution contexts created under it. Each
 * schedule gets a random UUID at construction unless one is given. getNOWSchedule builds the
 * run-immediately form. The next run time is not simply stored: its getter recomputes it on every
 * call and overwrites the persisted field.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.task.FrequencyType;
import com.dalralin.backup.server.om.uuid.UUID;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

/**
 * Allows a task to be executed on a specific schedule.
 */
@Entity
public class TaskSchedule implements BaseEntity<UUID> {
	private static final long serialVersionUID = 1L;
	@EmbeddedId
	@AttributeOverrides(value = {
			@AttributeOverride(name = "leastSignificantBits", column = @javax.persistence.Column(name = "taskScheduleIDLeast")),
			@AttributeOverride(name = "mostSignificantBits", column = @javax.persistence.Column(name = "taskScheduleIDMost"))
	})
	protected UUID id;

	/**
	 * Optional link to the task instance. Persist, merge and refresh cascade to it, but removal
	 * does not.
	 */
	@ManyToOne(optional = true, cascade = { CascadeType.PERSIST,
			CascadeType.MERGE, CascadeType.REFRESH })
	@JoinColumns(value = {
			@JoinColumn(name = "taskInstanceIDLeast", referencedColumnName = "taskInstanceIDLeast"),
			@JoinColumn(name = "taskInstanceIDMost", referencedColumnName = "taskInstanceIDMost") 
	})
	protected TaskInstance taskInstance;
	
	/**
	 * This is the inverse side of the relation owned by TaskExecutionContext.taskSchedule, so
	 * adding to this collection alone does not set the foreign key.
	 */
	@OneToMany(mappedBy = "taskSchedule", cascade = { CascadeType.PERSIST,
			CascadeType.MERGE, CascadeType.REFRESH })
	protected Collection<TaskExecutionContext> taskExecutionContextCollection = new ArrayList<TaskExecutionContext>();
	
	
	@Column(name = "taskScheduleName", unique=true, nullable=true)
	protected String name;
	
	@Column(unique=true, nullable=true, length=32672)
	protected String description;
	
	@Column
	protected Integer priority = 0;
	
	/**
	 * Defaults to NOW, which makes getNextExecutionTime return null whatever the cron entry holds.
	 */
	@Column
	protected FrequencyType frequencyType = FrequencyType.NOW;
	
	/**
	 * The override maps the entry's cronExpression as non-null, so a schedule needs a crontab
	 * entry before it is saved, even though the field starts null.
	 */
	@AttributeOverrides(value = {
			@AttributeOverride(name = "cronExpression", column = @Column(name = "cronExpression", nullable=false)),
	})
	protected CrontabEntry crontabEntry = null;
	
	@Column
	protected Date nextExecutionTime = null;
	
	@Column
	protected Date lastExecutionTime = null;
	
	@Column
	protected Boolean enabled = true;

	public TaskSchedule() {
		this(null);
	}
	
	/**
	 * A null id is replaced by a fresh random UUID, so every instance has an id from construction
	 * rather than one assigned by the database.
	 */
	public TaskSchedule(UUID id) {
		if (id == null) {
			id = UUID.randomUUID();
		}
		this.id = id;
	}
	
	/**
	 * Sets frequency NOW and a crontab entry parsed from FrequencyType's NOW string. If parsing
	 * throws ParseException, the exception is swallowed and crontabEntry stays null.
	 */
	public static TaskSchedule getNOWSchedule() {
		TaskSchedule schedule = new TaskSchedule();
		schedule.setFrequencyType(FrequencyType.NOW);
		try {
			schedule.setCrontabEntry(new CrontabEntry(FrequencyType.getNOWCrontabString()));
		} catch (ParseException ex) {
		}
		return schedule;
	}

	@Override
	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public TaskInstance getTaskInstance() {
		return taskInstance;
	}

	public void setTaskInstance(TaskInstance taskInstance) {
		this.taskInstance = taskInstance;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public CrontabEntry getCrontabEntry() {
		return crontabEntry;
	}

	public void setCrontabEntry(CrontabEntry crontabEntry) {
		this.crontabEntry = crontabEntry;
	}


	public Date getNextExecutionTime() {
		// For schedules other than NOW, the value comes from the cron entry when enabled and is
		// null when disabled; NOW schedules yield null. The result is written back to the field,
		// so a value given to setNextExecutionTime is replaced on the next read. A null enabled,
		// or a null crontabEntry while enabled, throws NullPointerException.
		if (this.frequencyType != FrequencyType.NOW) {
			nextExecutionTime = enabled ? crontabEntry.getNextRunTime() : null;
		} else {
			nextExecutionTime = null;
		}
		return nextExecutionTime;
	}

	public void setNextExecutionTime(Date nextExecutionTime) {
		this.nextExecutionTime = nextExecutionTime;
	}

	public Date getLastExecutionTime() {
		return lastExecutionTime;
	}

	public void setLastExecutionTime(Date lastExecutionTime) {
		this.lastExecutionTime = lastExecutionTime;
	}
	
	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}
	public Collection<TaskExecutionContext> getTaskExecutionContextCollection() {
		return taskExecutionContextCollection;
	}

	public void setTaskExecutionContextCollection(
			Collection<TaskExecutionContext> taskExecutionContextCollection) {
		this.taskExecutionContextCollection = taskExecutionContextCollection;
	}
	
	public FrequencyType getFrequencyType() {
		return frequencyType;
	}

	public void setFrequencyType(FrequencyType frequencyType) {
		this.frequencyType = frequencyType;
	}

}
