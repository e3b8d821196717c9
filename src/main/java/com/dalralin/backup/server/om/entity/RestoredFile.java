/*
 * Records the outcome for one restored file under an execution context: name, optional alternate
 * location, an inode type code, a success flag and an error message key with parameters.
 * Constructors chain, so each longer form fills one or two more fields on top of the shorter one.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;
import java.util.ArrayList;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class RestoredFile implements BaseEntity<Long>, Serializable {
	static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	protected Long id;

	/**
	 * Owning side of RestoreFilesTaskExecutionContext's restoredFiles list; this reference sets
	 * the foreign key.
	 */
	@ManyToOne
	protected TaskExecutionContext taskExecutionContext;

	@Column(length = 32672)
	protected String name;

	@Column(length = 32672)
	protected String alternateLocation;

	@Column
	protected Integer inodeType;

	/**
	 * Defaults to true, so a file counts as successful unless a constructor or setter says
	 * otherwise.
	 */
	@Column
	protected Boolean successful = true;

	@Column
	protected String errorMsgKey;

	/**
	 * Stored as one serialized value in a wide column; starts empty so the constructors can append
	 * to it.
	 */
	@Column(length = 32672)
	protected ArrayList<Serializable> errorMsgParams = new ArrayList<Serializable>();

	public RestoredFile() {
	}

	public RestoredFile(TaskExecutionContext taskExecutionContext, String name, Integer inodeType) {
		super();
		this.taskExecutionContext = taskExecutionContext;
		this.name = name;
		this.inodeType = inodeType;
	}

	public RestoredFile(TaskExecutionContext taskExecutionContext, String name, Integer inodeType, Boolean successful) {
		this(taskExecutionContext, name, inodeType);
		this.successful = successful;
	}

	public RestoredFile(TaskExecutionContext taskExecutionContext, String name, Integer inodeType, Boolean successful,
			String errorMsgKey, Serializable... errorMsgParamValues) {
		this(taskExecutionContext, name, inodeType, successful);
		this.errorMsgKey = errorMsgKey;
		// A null array, such as a lone null argument, leaves the list empty; otherwise values are
		// appended in order, so (ctx, "a.txt", 1, false, "key", "x", 5) yields params ["x", 5].
		if (errorMsgParamValues != null) {
			for (Serializable serializable : errorMsgParamValues) {
				this.errorMsgParams.add(serializable);
			}
		}
	}

	/**
	 * Here alternateLocation comes before inodeType in the argument order, and it is set only
	 * after the delegated constructor has filled everything else.
	 */
	public RestoredFile(TaskExecutionContext taskExecutionContext, String name, String alternateLocation,
			Integer inodeType, Boolean successful, String errorMsgKey, Serializable... errorMsgParamValues) {
		this(taskExecutionContext, name, inodeType, successful, errorMsgKey, errorMsgParamValues);
		this.alternateLocation = alternateLocation;
	}

	@Override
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlternateLocation() {
		return alternateLocation;
	}

	public void setAlternateLocation(String alternateLocation) {
		this.alternateLocation = alternateLocation;
	}

	public Integer getInodeType() {
		return inodeType;
	}

	public void setInodeType(Integer inodeType) {
		this.inodeType = inodeType;
	}

	public Boolean getSuccessful() {
		return successful;
	}

	public void setSuccessful(Boolean successful) {
		this.successful = successful;
	}

	public String getErrorMsgKey() {
		return errorMsgKey;
	}

	public void setErrorMsgKey(String errorMsgKey) {
		this.errorMsgKey = errorMsgKey;
	}

	public ArrayList<Serializable> getErrorMsgParams() {
		return errorMsgParams;
	}

	public void setErrorMsgParams(ArrayList<Serializable> errorMsgParams) {
		this.errorMsgParams = errorMsgParams;
	}
}
