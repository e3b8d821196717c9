package com.dalralin.backup.server.filebrowser.selection;

/**
 * Check state of a file or directory: not selected, partly selected (some entries below it), or
 * fully selected.
 */
public enum TriState {
	/**
	 * ExcludeUtil acts only on FULL and PARTIAL; NONE entries are skipped.
	 */
	NONE, PARTIAL, FULL
}
