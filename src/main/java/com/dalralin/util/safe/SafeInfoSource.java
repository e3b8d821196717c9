/*
 * Defines a read-only status source that reports readiness, running, enabled and paused flags, a
 * timestamp, a count and a UUID, and looks up features by numeric id.
 */
package com.dalralin.util.safe;

import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.util.CDP3Feature;

public  interface SafeInfoSource {
   public abstract boolean isReady();
   
   public abstract CDP3Feature getFeature(long featureId);
   
   public abstract long getTimestamp();
   
   public abstract UUID getUuid();
   
   public abstract long getCount();
   
   public abstract boolean isRunning();
   
   public abstract boolean isEnabled();
   
   public abstract boolean isPaused();
}
