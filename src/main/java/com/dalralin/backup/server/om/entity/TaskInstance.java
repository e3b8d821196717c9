/*
 * Defines a configured task: a name, description, Task class, enabled flag and a map of key/value
 * data, identified by a random UUID. It owns its schedules and data records through cascade ALL.
 * The execution contexts created from it are only persisted, merged and refreshed along with it,
 * never removed. TaskExecutionContext copies taskClass and the data map from an instance when a
 * run is created, so changing the instance's data afterwards does not alter the records of runs
 * already built.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.task.Task;
import com.dalralin.backup.server.om.uuid.UUID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.MapKey;
import javax.persistence.OneToMany;

@Entity
@Inheritance(strategy=InheritanceType.JOINED)
public class TaskInstance implements BaseEntity<UUID> {
	private static final long serialVersionUID = 1L;

	@EmbeddedId
    @AttributeOverrides( {@AttributeOverride(name="leastSignificantBits", column=@Column(name="taskInstanceIDLeast")), @AttributeOverride(name="mostSignificantBits", column=@Column(name="taskInstanceIDMost")) } )
    protected UUID id;
	
	@Column(unique=true, nullable=true, name="taskInstanceName")
	protected String name = null;
	
	@Column(unique=true, nullable=true, length=32672)
	protected String description = null;
	
	@Column(nullable=false)
	protected Class<? extends Task> taskClass = null;
	
	@Column
	protected Boolean enabled = true;
	
	/**
	 * Keyed by each TaskInstanceData's mapKey column; the join columns are the same pair that
	 * TaskInstanceData's many-to-one maps.
	 */
	@OneToMany(cascade={CascadeType.ALL})
	@JoinColumns({@JoinColumn(name="taskInstanceIDLeast", referencedColumnName="taskInstanceIDLeast"), 
		@JoinColumn(name="taskInstanceIDMost", referencedColumnName="taskInstanceIDMost") })
	@MapKey(name = "mapKey")
	protected Map<String, TaskInstanceData> data = new HashMap<String, TaskInstanceData>();
	
	/**
	 * Loaded eagerly with the instance and removed along with it.
	 */
	@OneToMany(fetch=FetchType.EAGER, cascade={CascadeType.ALL})
    @JoinColumns({@JoinColumn(name="taskInstanceIDLeast", referencedColumnName="taskInstanceIDLeast"), 
    		@JoinColumn(name="taskInstanceIDMost", referencedColumnName="taskInstanceIDMost") })
    protected Collection<TaskSchedule> taskScheduleCollection = new ArrayList<TaskSchedule>();

    /**
     * Without a REMOVE cascade, deleting an instance does not delete its execution contexts.
     */
    @OneToMany(cascade={CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
    @JoinColumns({@JoinColumn(name="taskInstanceIDLeast", referencedColumnName="taskInstanceIDLeast"), 
    		@JoinColumn(name="taskInstanceIDMost", referencedColumnName="taskInstanceIDMost") })
    protected Collection<TaskExecutionContext> taskExecutionContextCollection = new ArrayList<TaskExecutionContext>();
	
	public TaskInstance() {
		this(null);
	}
	
	/**
	 * A null id gets a random UUID. Both collections are then swapped for HashSets, so adding an
	 * element equal to one already held is ignored; TaskExecutionContext compares by id.
	 */
	public TaskInstance(UUID id) {
		if(id == null) {
            id = UUID.randomUUID();
        }

        this.id = id;

        taskScheduleCollection = new HashSet<TaskSchedule>();

        this.taskExecutionContextCollection = new HashSet<TaskExecutionContext>();
	}

	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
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

	public Class<? extends Task> getTaskClass() {
		return taskClass;
	}

	public void setTaskClass(Class<? extends Task> taskClass) {
		this.taskClass = taskClass;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}
	
	public Map<String, TaskInstanceData> getData() {
		return data;
	}
	
	/**
	 * Wraps the live map in a new TaskDataMap on each call; this is what the TaskExecutionContext
	 * constructor reads when copying data into a run.
	 */
	public TaskDataMap getTaskData() {
		return new TaskDataMap(data);
	}

	public void setData(Map<String, TaskInstanceData> taskData) {
		this.data = taskData;
	}

	public Collection<TaskSchedule> getTaskScheduleCollection()
    {
        return taskScheduleCollection;
    }

    public void setTaskScheduleCollection(
            Collection<TaskSchedule> taskScheduleCollection)
    {
        this.taskScheduleCollection = taskScheduleCollection;
    }

    public Collection<TaskExecutionContext> getTaskExecutionContextCollection()
    {
        return taskExecutionContextCollection;
    }

    public void setTaskExecutionContextCollection(
            Collection<TaskExecutionContext> taskExecutionContextCollection)
    {
        this.taskExecutionContextCollection = taskExecutionContextCollection;
    }
    
    public boolean equals(Object o) {
        if ( (o == null) || (!(o instanceof TaskInstance))) {
            return false;
        }

        TaskInstance taskInstance = (TaskInstance)o;

        // Equality by id alone, as is hashCode.
        return id.equals(taskInstance.getId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
