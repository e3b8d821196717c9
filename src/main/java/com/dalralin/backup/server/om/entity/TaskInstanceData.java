/*
 * Stores one key/value entry of a TaskInstance's configuration data, with the value persisted as a
 * serialized LOB and the row identified by a generated Long id.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

@Entity
public class TaskInstanceData implements BaseEntity<Long>, TaskData {

	private static final long serialVersionUID = 1L;
	
	@Id @GeneratedValue
	private Long id;
	
	/**
	 * The owning instance's data map is keyed by this column.
	 */
	@Column(name="mapKey")
	private String mapKey;

	/**
	 * Maps the same two columns as the instance's data collection, so both sides describe one
	 * foreign key; setTaskInstance changes only this side and does not add the record to the new
	 * instance's map.
	 */
	@ManyToOne
	@JoinColumns( {@JoinColumn(name="taskInstanceIDLeast", referencedColumnName="taskInstanceIDLeast"), @JoinColumn(name="taskInstanceIDMost", referencedColumnName="taskInstanceIDMost")})
	private TaskInstance taskInstance;
	
	@Lob
	@Column(columnDefinition = "BLOB(2147483647) NOT NULL")
	private Serializable data;

	private TaskInstanceData() {
	}
	
	public TaskInstanceData(TaskInstance taskInstance, String mapKey, Serializable data) {
		this();
		this.taskInstance = taskInstance;
		this.mapKey = mapKey;
		this.data = data;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Serializable getData() {
		return data;
	}

	public void setData(Serializable data) {
		this.data = data;
	}

	public String getMapKey() {
		return mapKey;
	}

	public void setMapKey(String mapKey) {
		this.mapKey = mapKey;
	}
	
	public TaskInstance getTaskInstance() {
		return taskInstance;
	}

	public void setTaskInstance(TaskInstance taskInstance) {
		this.taskInstance = taskInstance;
	}
	
}
