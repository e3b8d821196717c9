/*
 * Exception for a cache entry refresh that fails. VolumeCacheEntry.update throws it, and
 * VolumeCache.update logs it. NativeDiskCacheEntry keeps it as its load error instead of throwing
 * it.
 */
package com.dalralin.backup.server.cache;

import com.dalralin.util.LocalizedException;

import java.io.Serializable;

/**
 * A failure refreshing a storage cache entry.
 */
public class CacheUpdateException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	public CacheUpdateException(String msgKey, Serializable... varArgs) {
		super(msgKey, varArgs);
	}

	public CacheUpdateException(Throwable e, String msgKey) {
		super(e, msgKey);
	}

	public CacheUpdateException(Throwable e, String msgKey, Serializable... varArgs) {
		super(e, msgKey, varArgs);
	}

	public CacheUpdateException(Throwable e) {
		super(e);
	}

	/**
	 * A call with a single String argument resolves here, not to the key-and-arguments
	 * constructor, because Java prefers the overload without varargs.
	 */
	public CacheUpdateException(String msg) {
		super(msg);
	}
}
