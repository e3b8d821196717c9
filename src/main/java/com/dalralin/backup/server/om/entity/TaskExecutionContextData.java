/*
 * Stores one key/value entry of a TaskExecutionContext's run data, with the value persisted as a
 * serialized LOB. Its identity is an embedded id built from the owning context and the map key,
 * and the context's taskData map is keyed by that same map key. TaskExecutionContext creates these
 * records in its (instance, schedule) constructor and in addContextData, and it updates their
 * value through setData.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Lob;

@Entity
public class TaskExecutionContextData implements BaseEntity<TaskExecutionContextDataID>, TaskData {
	private static final long serialVersionUID = 1L;
	
	@EmbeddedId
	protected TaskExecutionContextDataID id;

	@Lob 
	@Column(columnDefinition = "BLOB(2147483647) NOT NULL")
	private Serializable data;
	
	private TaskExecutionContextData() {
		
	}
	
	public TaskExecutionContextData(TaskExecutionContext taskExecutionContext, String mapKey, Serializable data) {
		this();
		this.id = new TaskExecutionContextDataID(taskExecutionContext, mapKey);
		this.data = data;
	}
	
	@Override
	public Serializable getData() {
		return data;
	}
	
	public void setData(Serializable data) {
		this.data = data;
	}

	public String getMapKey() {
		return id.mapKey;
	}

	public void setMapKey(String mapKey) {
		// Changes a field of the embedded id, so the record's identity and hashCode change with
		// it; the owning context's map key is not updated.
		id.mapKey = mapKey;
	}

	public TaskExecutionContext getTaskExecutionContext() {
		return id.taskExecutionContext;
	}

	public void setTaskExecutionContext(TaskExecutionContext taskExecutionContext) {
		id.taskExecutionContext = taskExecutionContext;
	}

	@Override
	public TaskExecutionContextDataID getId() {
		return id;
	}

	public void setId(TaskExecutionContextDataID id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (! (obj instanceof TaskExecutionContextData) )
			return false;
		TaskExecutionContextData other = (TaskExecutionContextData) obj;
		return id.equals(other.id) && data.equals(other.data);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id.hashCode();
		result = prime * result + ((data == null) ? 0 : data.hashCode());
		return result;
	}
}
