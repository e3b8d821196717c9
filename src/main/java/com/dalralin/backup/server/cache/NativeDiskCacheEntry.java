package com.dalralin.backup.server.cache;

import com.dalralin.nat.NativeDisk;
import com.dalralin.nat.NativeException;
import com.dalralin.nat.VolumeNotFoundException;

import java.io.File;

import mazz.i18n.annotation.I18NMessage;

/**
 * The host volume holding a path, as last read. Not loaded until the first update; a volume that
 * could not be read leaves its error in getLoadException.
 */
public class NativeDiskCacheEntry implements CacheEntry<File> {
	@I18NMessage("Could not read the volume holding {0}")
	public static final String COULD_NOT_READ_VOLUME = "Errors.Main.could-not-read-volume-holding-path";

	private final File path;
	private volatile boolean loaded = false;
	private volatile CacheUpdateException loadException;
	private volatile NativeDisk nativeDisk;

	public NativeDiskCacheEntry(File path) {
		this.path = path;
	}

	@Override
	public void update() {
		try {
			nativeDisk = NativeDisk.getVolume(path.getPath());
			// A good read clears an earlier error, so once the volume can be read again
			// getLoadException is null.
			loadException = null;
		} catch (NativeException e) {
			// On failure nativeDisk keeps the volume last read; only loadException changes.
			loadException = new CacheUpdateException(e, COULD_NOT_READ_VOLUME, path.getPath());
		} catch (VolumeNotFoundException e) {
			loadException = new CacheUpdateException(e, COULD_NOT_READ_VOLUME, path.getPath());
		}
		// Set whether the read failed or not, and after the other fields. Because all three are
		// volatile, a reader that sees loaded true also sees this update's result.
		loaded = true;
	}

	public boolean getLoaded() {
		return loaded;
	}

	public CacheUpdateException getLoadException() {
		return loadException;
	}

	public NativeDisk getNativeDisk() {
		return nativeDisk;
	}
}
