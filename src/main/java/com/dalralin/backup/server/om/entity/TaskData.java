package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

/**
 * One keyed value of a task instance's or an execution context's data.
 */
public interface TaskData {
	/**
	 * The value may be any Serializable object, so a reader has to know the type it is casting to.
	 */
	Serializable getData();
}
