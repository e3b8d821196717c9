/*
 * Keeps one VolumeCacheEntry for each volume in the metadata database. On update, it reads every
 * volume with EntityManagerFacade.findAll, makes sure each one has an entry, then updates it.
 * There is one shared instance, reached through getInstance.
 */
package com.dalralin.backup.server.cache;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Volume;

import java.util.List;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * Cache of the use of every volume (see VolumeCacheEntry).
 */
public class VolumeCache extends BaseCache<Volume> {
	protected static final Logger logger = LoggerFactory.getLogger(VolumeCache.class);

	/** Singleton instance */
	protected static final VolumeCache instance = new VolumeCache();

	@I18NMessage("Failed to update cache for volume ''{0}''")
	public static final String FAILED_TO_UPDATE_CACHE_FOR_VOLUME = "Errors.Main.failed-to-update-cache-for-volume";

	private VolumeCache() {
	}

	public static VolumeCache getInstance() {
		return instance;
	}

	@Override
	public void update() {
		List<Volume> list = EntityManagerFacade.findAll(Volume.class);

		for (Volume volume : list) {
			// A volume new since the last update gets its entry here. Whether it is new depends on
			// Volume's equality in the map.
			if (!this.cacheMap.containsKey(volume)) {
				this.cacheMap.put(volume, new VolumeCacheEntry(volume));
			}

			try {
				updateCacheEntry(volume);
			} catch (CacheUpdateException e) {
				// The failure is logged rather than thrown, so one unreadable volume does not stop
				// the remaining volumes in the list from being refreshed.
				logger.error(e, FAILED_TO_UPDATE_CACHE_FOR_VOLUME, volume.getName());
			}
		}
	}

	@Override
	protected CacheEntry<Volume> getNewCacheEntry(Volume volume) {
		return new VolumeCacheEntry(volume);
	}
}
