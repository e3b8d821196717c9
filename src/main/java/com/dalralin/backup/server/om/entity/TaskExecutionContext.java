/*
 * Holds the state of one run of a task: the TaskInstance, optional TaskSchedule and Agent it
 * belongs to, its TaskState, timestamps, result, running status, alerts, and a per-run copy of the
 * instance's key/value data. The (instance, schedule) constructor snapshots the instance's task
 * class and data into TaskExecutionContextData records owned by this context. addContextData and
 * getContextData then read and change that copy without touching the instance. Fields marked
 * transient (the live Task, its TaskSignal and the verbose status) are neither persisted nor
 * Java-serialized, so they exist only in memory. The timestamps feed getJobRunTime, and the state
 * drives isRunning, isCanBeCanceled and isShouldBeInScheduler.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.task.Task;
import com.dalralin.backup.server.om.task.TaskSignal;
import com.dalralin.backup.server.om.uuid.UUID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.MapKey;
import javax.persistence.OneToMany;

@Entity
@Inheritance(strategy=InheritanceType.JOINED)
public class TaskExecutionContext implements BaseEntity<UUID>, Serializable {
    private static final long serialVersionUID = 1L;

    protected transient com.dalralin.backup.server.om.task.Task task;

    protected transient com.dalralin.backup.server.om.task.TaskSignal taskSignal;

    //skip this during serialization.
    protected transient String verboseRunningStatusKey = null;

    /**
     * Transient like the key above; clearVerboseRunningStatus sets it to null, not to an empty
     * list.
     */
    protected transient ArrayList<Serializable> verboseRunningStatusParameters = new ArrayList<Serializable>();

    /**
     * The UUID's two halves become taskExecutionContextIDLeast and taskExecutionContextIDMost, the
     * column pair that the alert and data join columns reference.
     */
    @EmbeddedId
    @AttributeOverrides( {@AttributeOverride(name="leastSignificantBits", column=@Column(name="taskExecutionContextIDLeast")), @AttributeOverride(name="mostSignificantBits", column=@Column(name="taskExecutionContextIDMost")) } )
    protected UUID id;

    @ManyToOne(optional=true)
    @JoinColumns( {@JoinColumn(name="agentIDLeast", referencedColumnName="agentIDLeast", nullable=true), @JoinColumn(name="agentIDMost", referencedColumnName="agentIDMost", nullable=true)})
    protected Agent agent;

    @ManyToOne(optional=true)
    @JoinColumns( {@JoinColumn(name="taskScheduleIDLeast", referencedColumnName="taskScheduleIDLeast", nullable=true), @JoinColumn(name="taskScheduleIDMost", referencedColumnName="taskScheduleIDMost", nullable=true)})
    protected TaskSchedule taskSchedule;

    @ManyToOne(optional=true)
    @JoinColumns( {@JoinColumn(name="taskInstanceIDLeast", referencedColumnName="taskInstanceIDLeast"), @JoinColumn(name="taskInstanceIDMost", referencedColumnName="taskInstanceIDMost")})
    protected TaskInstance taskInstance;

    /**
     * Alerts point back through the same two columns that TaskAlert's own many-to-one maps, and
     * cascade ALL removes them with the context.
     */
    @OneToMany(cascade={CascadeType.ALL})
    @JoinColumns({@JoinColumn(name="taskExecutionContextIDLeast", referencedColumnName="taskExecutionContextIDLeast"), @JoinColumn(name="taskExecutionContextIDMost", referencedColumnName="taskExecutionContextIDMost") })
    protected Collection<TaskAlert> taskAlertCollection = new ArrayList<TaskAlert>();

    @Column
    protected String runningStatusKey;


    /**
     * setRunningStatus replaces this with a fresh list on each call, which is empty when no
     * parameters are passed, matching the non-null column.
     */
    @Column(nullable=false, length=32672)
    protected ArrayList<Serializable> runningStatusParameters = new ArrayList<Serializable>();

    @Column
    protected TaskState state;

    @Column
    protected Date scheduledTime;

    @Column
    protected Date executionTime;

    @Column
    protected Date completionTime;

    /**
     * Keyed by the mapKey inside each record's embedded id. It stays null after the no-argument or
     * UUID constructors until setData or the (instance, schedule) constructor fills it.
     */
    @OneToMany(cascade={CascadeType.ALL})
    @JoinColumns({@JoinColumn(name="taskExecutionContextIDLeast", referencedColumnName="taskExecutionContextIDLeast"), @JoinColumn(name="taskExecutionContextIDMost", referencedColumnName="taskExecutionContextIDMost") })
    @MapKey(name="id.mapKey")
    protected Map<String, TaskExecutionContextData> taskData;

	@Column
    protected Class<? extends Task> taskClass;

    @Lob
    protected Object result;

	public TaskExecutionContext()
	{
		this(null);
	}

    /**
     * A null id gets a fresh random UUID; the other constructors route through here, so each of
     * them leaves id set.
     */
    public TaskExecutionContext(UUID id)
    {
        if(id == null) {
            id = UUID.randomUUID();
        }

        this.id = id;

    }

    /**
     * Requires a non-null taskInstance. Each instance data entry becomes a new
     * TaskExecutionContextData under the same key, so later addContextData calls change this run's
     * records, not the instance's.
     */
    public TaskExecutionContext(TaskInstance taskInstance, TaskSchedule taskSchedule) {
    	this();
    	this.taskInstance = taskInstance;
        this.taskSchedule = taskSchedule;
    	this.taskClass = taskInstance.getTaskClass();
    	
    	taskData = new HashMap<String, TaskExecutionContextData>();
	    TaskDataMap dataMap = taskInstance.getTaskData();
	    for (String key : dataMap.keySet()) {
	    	taskData.put(key, new TaskExecutionContextData(this, key, dataMap.get(key).getData()) );
	    }
	}

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public com.dalralin.backup.server.om.task.Task getTask() {
        return task;
    }

    public void setTask(com.dalralin.backup.server.om.task.Task task) {
        this.task = task;
    }

    public com.dalralin.backup.server.om.task.TaskSignal getTaskSignal() {
        return taskSignal;
    }

    public void setTaskSignal(com.dalralin.backup.server.om.task.TaskSignal taskSignal) {
        this.taskSignal = taskSignal;
    }

    public Agent getAgent() {
        return agent;
    }

    public void setAgent(Agent agent) {
        this.agent = agent;
    }

    public TaskSchedule getTaskSchedule() {
        return taskSchedule;
    }

    public void setTaskSchedule(TaskSchedule taskSchedule) {
        this.taskSchedule = taskSchedule;
    }

    public TaskInstance getTaskInstance() {
        return taskInstance;
    }

    public void setTaskInstance(TaskInstance taskInstance) {
        this.taskInstance = taskInstance;
    }

    /**
     * Wraps the live map in a new TaskDataMap on each call; getData returns the map itself.
     */
    public TaskDataMap getTaskData() {
        return new TaskDataMap(taskData);
    }
    
    public Map<String, TaskExecutionContextData> getData()
    {
    	return taskData;
    }

    public void setData(Map<String, TaskExecutionContextData> data) {
        this.taskData = data;
    }

    public Date getScheduledTime() {
        return scheduledTime;
    }

    public void setScheduledTime(Date scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    public Date getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(Date executionTime) {
        this.executionTime = executionTime;
    }

    public Date getCompletionTime() {
        return completionTime;
    }

    public void setCompletionTime(Date completionTime) {
        this.completionTime = completionTime;
    }

    /**
     * Job duration in milliseconds.
     *
     * @return 0 if job hasn't run yet.
     */
    public long getJobRunTime() {

    	// not started yet
        if(executionTime == null) {
            return 0L;
        }

        // still running
        if(completionTime == null) {
            // Uses the current clock, so the value grows on each call until completionTime is set;
            // for example, started at 10:00:00.000 and read at 10:00:02.500 gives 2500.
            return new Date().getTime() - executionTime.getTime();
        }

        // completed
        return completionTime.getTime() - executionTime.getTime();
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    /**
     * Task execution priority, taken from the task schedule.
	 */
	public Integer getTaskPriority() {
		// The schedule is optional; without one the schedule's default priority 0 applies.
		return taskSchedule != null ? taskSchedule.getPriority() : 0;
	}

    public TaskState getState() {
		return state;
	}

	/**
	 * True for the same two states as isCanBeCanceled, QUEUED and RUNNING; any other state, or a
	 * null state, gives false.
	 */
	public boolean isShouldBeInScheduler()
	{
		return ((state == TaskState.QUEUED) || (state == TaskState.RUNNING));
	}

	public void setState(TaskState state) {
        this.state = state;
    }

    public Collection<TaskAlert> getTaskAlertCollection() {
        return taskAlertCollection;
    }

    public void setTaskAlertCollection(
            Collection<TaskAlert> taskAlertCollection) {
        this.taskAlertCollection = taskAlertCollection;
    }

    public Class<? extends Task> getTaskClass() {
		return taskClass;
	}

	public void setTaskClass(Class<? extends Task> taskClass) {
		this.taskClass = taskClass;
	}

    public void addTaskAlert(TaskAlert alert)
    {
        getTaskAlertCollection().add(alert);
    }

    public Integer getTaskAlertCollectionSize()
    {
        return getTaskAlertCollection().size();
    }

    /**
     * Builds an alert bound to this context and stamped now, but does not add it to
     * taskAlertCollection; pass it to addTaskAlert for that.
     */
    public TaskAlert alert(String alertKey, Serializable... parameters)
    {
        return new TaskAlert(this, alertKey, parameters);
    }

    /**
     * error, info, config and warn each hand this context to the matching TaskLogMessage factory
     * and return what that factory builds.
     */
    public TaskLogMessage error(String message, Serializable... parameters)
    {
        return TaskLogMessage.SEVERE(this, message, parameters);
    }

    public TaskLogMessage info(String message, Serializable... parameters)
    {
        return TaskLogMessage.INFO(this, message, parameters);
    }

    public TaskLogMessage config(String message, Serializable... parameters)
    {
        return TaskLogMessage.CONFIG(this, message, parameters);
    }

    public TaskLogMessage warn(String message, Serializable... parameters)
    {
        return TaskLogMessage.WARNING(this, message, parameters);
    }

    /**
     * Replaces the parameter list rather than appending to it; for example,
     * setRunningStatus("copy.progress", 3, 10) leaves the key "copy.progress" and the parameters
     * [3, 10].
     */
    public void setRunningStatus(String key, Serializable... parameters)
    {
        this.runningStatusKey = key;

        runningStatusParameters = new ArrayList<Serializable>();

        for(Serializable param : parameters) {
            runningStatusParameters.add(param);
        }
    }

    /**
     * Keeps the caller's list itself, so later changes to that list change the stored status.
     */
    public void setRunningStatusFromList(String key, ArrayList<Serializable> parameters)
    {
        this.runningStatusKey = key;
        this.runningStatusParameters = parameters;
    }

    public void setVerboseRunningStatus(String key, Serializable... parameters) {
        this.verboseRunningStatusKey = key;

        verboseRunningStatusParameters = new ArrayList<Serializable>();

        for(Serializable param : parameters) {
            verboseRunningStatusParameters.add(param);
        }
    }

    /**
     * Afterwards getVerboseRunningStatusParameters returns null, not an empty list, until one of
     * the setters runs again.
     */
    public void clearVerboseRunningStatus() {
        this.verboseRunningStatusKey = null;
        this.verboseRunningStatusParameters = null;
    }

    public void setVerboseRunningStatusFromList(String key, ArrayList<Serializable> parameters)
    {
        this.verboseRunningStatusKey = key;
        this.verboseRunningStatusParameters = parameters;
    }

    /**
     * Requires taskData to be non-null. An existing key keeps its record, and only its data is
     * replaced; a new key gets a new record. Either way, the record returned is the one now in the
     * map.
     */
    public TaskExecutionContextData addContextData(String key, Serializable data)
    {
    	if ( taskData.containsKey(key) ) {
    		taskData.get(key).setData(data);
    	} else {
    		taskData.put(key, new TaskExecutionContextData(this, key, data));
    	}
        return taskData.get(key);
    }

    /**
     * Applies each entry through the single-key addContextData and returns only the records
     * touched, keyed as in the input. Keys already in taskData but absent from the input stay as
     * they are, and an empty input returns an empty map and changes nothing.
     */
    public Map<String, TaskExecutionContextData> addContextData(Map<String,Serializable> data)
    {
        Map<String,TaskExecutionContextData> executionData = new HashMap<String, TaskExecutionContextData>(data.size());

        Set<String> keys = data.keySet();

        Iterator<String> iter = keys.iterator();

        while(iter.hasNext()) {
            String key = iter.next();

            executionData.put(key, this.addContextData(key, data.get(key)));
        }

        return executionData;
    }


    /**
     * Returns null when the key has no record.
     */
    public Serializable getContextData(String key)
    {
    	TaskExecutionContextData contextData = taskData.get(key);
    	return contextData != null ? contextData.getData() : null;
    }


    public String getRunningStatusKey()
    {
        return runningStatusKey;
    }

    public ArrayList<Serializable> getRunningStatusParameters()
    {
        return runningStatusParameters;
    }

    public String getVerboseRunningStatusKey(){
        return verboseRunningStatusKey;
    }

    public ArrayList<Serializable> getVerboseRunningStatusParameters() {
        return verboseRunningStatusParameters;
    }

    /**
     * Scans alerts in collection order and returns the first whose key matches exactly, or null if
     * none does; later alerts with the same key are not examined.
     */
    public TaskAlert containsAlertWithKey(String alertKey)
    {
        TaskAlert alert = null;
        Iterator<TaskAlert> iter = getTaskAlertCollection().iterator();

        while(iter.hasNext()) {
            TaskAlert taskAlert = iter.next();

            if( taskAlert.getAlertKey().compareTo(alertKey) == 0) {
                alert=taskAlert;
                break;
            }
        }

        return alert;
    }

	public boolean isCanBeCanceled() {
		if(state == TaskState.QUEUED) {
			return true;
		}
		
		if(state == TaskState.RUNNING) {
			return true;
		}

		return false;
	}

	public boolean isRunning() {
		if(state == TaskState.RUNNING) {
			return true;
		}
		
		return false;
	}
	
	public boolean equals(Object o) {
        if ( (o == null) || (!(o instanceof TaskExecutionContext))) {
            return false;
        }

        TaskExecutionContext taskExecutionContext = (TaskExecutionContext)o;

        // Equality by id alone, as is hashCode.
        return id.equals(taskExecutionContext.getId());
    }

	@Override
	public int hashCode() {
		return id.hashCode();
	}
	
	
}
