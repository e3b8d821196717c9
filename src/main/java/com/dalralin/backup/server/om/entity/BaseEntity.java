package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

/**
 * Every persistent entity of the object model, keyed by an id of type T.
 */
public interface BaseEntity<T> extends Serializable {
	/**
	 * In the UUID-keyed entities here, the id is set at construction, before any save.
	 */
	T getId();
}
