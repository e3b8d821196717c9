/*
 * Records one alert raised during a task run: an alert key, a timestamp and an ordered list of
 * serializable message parameters, tied to exactly one TaskExecutionContext and owning a
 * collection of TaskLogMessage rows. The varargs constructors fill in the time with the current
 * clock when none is given, and copy the parameters into the persisted list. The constructor does
 * not add the alert to the context's taskAlertCollection; addTaskAlert on the context does that.
 * Identity is the generated database id.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity
public class TaskAlert implements BaseEntity<Long> {
    private static final long serialVersionUID = 1L;

    /**
     * IDENTITY generation leaves id null until the row is inserted, and equals and hashCode both
     * key on it.
     */
    @Id @GeneratedValue(strategy=GenerationType.IDENTITY)
    protected Long id;

    /**
     * Persisting or merging an alert also persists or merges its execution context; removing an
     * alert leaves the context. It is keyed by the context's two UUID halves.
     */
    @ManyToOne(optional=false, cascade={CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
    @JoinColumns( {@JoinColumn(name="taskExecutionContextIDLeast", referencedColumnName="taskExecutionContextIDLeast"), @JoinColumn(name="taskExecutionContextIDMost", referencedColumnName="taskExecutionContextIDMost")})
    protected TaskExecutionContext taskExecutionContext;

    @Column(nullable=false)
    protected Date alertTime;

    @Column(nullable=false)
    protected String alertKey;

    /**
     * The declared ArrayList type is Serializable, which lets JPA store the whole list as one
     * serialized basic value.
     */
    @Column(nullable=false, length=32672)
    protected ArrayList<Serializable> messageParameters = new ArrayList<Serializable>();

    /**
     * Cascade ALL: log messages are persisted, merged and removed along with the alert.
     */
    @OneToMany(cascade={CascadeType.ALL})
    protected Collection<TaskLogMessage> taskLogMessageCollection = new ArrayList<TaskLogMessage>();

    public TaskAlert()
    {
        this(null);
    }

    public TaskAlert(Long id)
    {
        this.id = id;
    }

    /**
     * Example: new TaskAlert(ctx, "disk.full", "/data", 95) stamps the current time and stores the
     * parameters ["/data", 95] in that order.
     */
    public TaskAlert(TaskExecutionContext taskExecutionContext, String alertKey, Serializable... parameters)
    {
        this(taskExecutionContext, alertKey, Calendar.getInstance().getTime(), parameters);
    }

    public TaskAlert(TaskExecutionContext taskExecutionContext, String alertKey, Date alertTime, Serializable... parameters)
    {
        this.taskExecutionContext = taskExecutionContext;
        this.alertKey = alertKey;
        this.alertTime = alertTime;

        for(Serializable param : parameters) {
            messageParameters.add(param);
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public TaskExecutionContext getTaskExecutionContext() {
        return taskExecutionContext;
    }

    public void setTaskExecutionContext(TaskExecutionContext taskExecutionContext) {
        this.taskExecutionContext = taskExecutionContext;
    }

    public String getAlertKey() {
        return alertKey;
    }

    public void setAlertKey(String alertKey) {
        this.alertKey = alertKey;
    }

    public Date getAlertTime() {
        return alertTime;
    }

    public void setAlertTime(Date alertTime) {
        this.alertTime = alertTime;
    }

    /**
     * Returns the live list, so additions made through it are persisted with the alert.
     */
    public List<Serializable> getMessageParameters() {
        return messageParameters;
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach this alert.
     */
    public void setMessageParameters(List<Serializable> messageParameters) {
        this.messageParameters = new ArrayList<Serializable>(messageParameters);
    }

    public Collection<TaskLogMessage> getTaskLogMessageCollection() {
        return taskLogMessageCollection;
    }

    public void setTaskLogMessageCollection(
            Collection<TaskLogMessage> taskLogMessageCollection) {
        this.taskLogMessageCollection = taskLogMessageCollection;
    }

    public void addTaskLogMessage(TaskLogMessage log)
    {
        // Goes through the getter, so after setTaskLogMessageCollection the replacement collection
        // is the one added to.
        getTaskLogMessageCollection().add(log);
    }

    public boolean equals(Object o) {
        if ( (o == null) || (!(o instanceof TaskAlert))) {
            return false;
        }

        TaskAlert taskAlert = (TaskAlert)o;

        // Until it is persisted an alert has no id and equals only itself.
        return id == null ? this == taskAlert : id.equals(taskAlert.getId());
    }

    @Override
    public int hashCode() {
        // Unsaved alerts hash to 0; the hash becomes the id's hash once the generated id is
        // assigned.
        return id == null ? 0 : id.hashCode();
    }
}
