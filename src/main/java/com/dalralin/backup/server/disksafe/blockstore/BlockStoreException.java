/*
 * Exception of the block store code. AllocationExtentCursor wraps SQL failures in it, and
 * BlockStoreRegistry raises it for a missing store file or an unbalanced return. Each constructor
 * only forwards to LocalizedException.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import com.dalralin.util.LocalizedException;

import java.io.Serializable;

/**
 * A failure in a block store, carrying a message key plus arguments.
 */
public class BlockStoreException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	public BlockStoreException(String msgKey, Serializable... varArgs) {
		super(msgKey, varArgs);
	}

	public BlockStoreException(Throwable e, String msgKey) {
		super(e, msgKey);
	}

	public BlockStoreException(Throwable e, String msgKey, Serializable... varArgs) {
		super(e, msgKey, varArgs);
	}

	public BlockStoreException(Throwable e) {
		super(e);
	}

	public BlockStoreException(String msg) {
		super(msg);
	}
}
