package com.dalralin.backup.server.filebrowser.selection;

import java.io.Serializable;

/**
 * The value of one node of a FileBrowserSelectionModel: the path token it stands for and its
 * check state.
 */
public class FileBrowserSelection implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	/**
	 * New selections start unchecked; the two-argument constructor may still pass null.
	 */
	private TriState state = TriState.NONE;

	/**
	 * For bean use; name stays null until set.
	 */
	public FileBrowserSelection() {
	}

	public FileBrowserSelection(String name, TriState state) {
		this.name = name;
		this.state = state;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public TriState getState() {
		return state;
	}

	public void setState(TriState state) {
		this.state = state;
	}
}
