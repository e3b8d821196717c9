package com.dalralin.backup.server.om.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * A copy of a task's data map, keyed by map key.
 */
public class TaskDataMap extends HashMap<String, TaskData> {
	private static final long serialVersionUID = 1L;

	/**
	 * The copy is shallow: the map is new, but its TaskData values are shared with the source map.
	 */
	public TaskDataMap(Map<String, ? extends TaskData> data) {
		super(data);
	}
}
