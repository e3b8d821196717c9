/*
 * Collects per-device backup statistics for one task execution and derives policy-wide totals,
 * averages, minimums and maximums from them. Devices are registered through addDevice, which
 * stores each new per-device record in an insertion-ordered map keyed by the device's unique ID,
 * and every aggregate iterates that map. Aggregates named Finished count only devices whose record
 * reports finished, while those named Current take every device whatever its state. Averages
 * divide an integer sum by the number of devices counted and return 0 when none qualify, and time
 * figures are built from per-device millisecond totals.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.uuid.UUID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataProtectionPolicyStats implements Serializable {

  static final long serialVersionUID = 1L;

  /**
   * Taken from the context at construction and handed to every device record that addDevice
   * creates.
   */
  protected UUID taskCTXId = null;

  /**
   * Null until set by the three-argument constructor or the setter.
   */
  protected Long recoveryPointID = null;
  
  protected Date createdOnTimestamp = null;

  /**
   * Keyed by device unique ID, with insertion order kept, so iteration and the order-dependent
   * minimum methods follow the order in which devices were added.
   */
  protected Map<String, DataProtectionPolicyDeviceStats> deviceStats = null;

  protected List<String> defaultPathsExcluded;

  /**
   * The context must be non-null, since its ID is read at once; the map and the exclusion list
   * start empty, never null.
   */
  public DataProtectionPolicyStats(TaskExecutionContext ctx) {
    this.taskCTXId = ctx.getId();

    this.deviceStats = new LinkedHashMap<String, DataProtectionPolicyDeviceStats>();

    this.defaultPathsExcluded = new ArrayList<String>();
  }

  /**
   * Chains to the one-argument constructor first, so the map and list exist before the recovery
   * point and timestamp are stored.
   */
  public DataProtectionPolicyStats(
      TaskExecutionContext ctx,
      Long recoveryPointID,
      Date createdOnTimestamp
      ) {
    this(ctx);
    this.recoveryPointID = recoveryPointID;
    this.createdOnTimestamp = createdOnTimestamp;
  }

  /**
   * Returns the live map, so any change made through it is seen by every aggregate.
   */
  public Map<String, DataProtectionPolicyDeviceStats> getDeviceStats() {
    return deviceStats;
  }

  /**
   * Copies the values into a new list, so callers can change the result without touching the map;
   * the running, finished and unfinished filters all build on this copy.
   */
  public Collection<DataProtectionPolicyDeviceStats> getDeviceStatsCollection() {
    return new ArrayList(this.deviceStats.values());
  }

  public Collection<DataProtectionPolicyDeviceStats> getFinishedDeviceStatsCollection() {
    Collection<DataProtectionPolicyDeviceStats> finishedDeviceStats = new ArrayList();
    for (DataProtectionPolicyDeviceStats stats : getDeviceStatsCollection()) {
      if (stats.isFinished()) {
        finishedDeviceStats.add(stats);
      }
    }

    return finishedDeviceStats;
  }

  public Collection<DataProtectionPolicyDeviceStats> getUnfinishedDeviceStatsCollection() {
    Collection<DataProtectionPolicyDeviceStats> unfinishedDeviceStats = new ArrayList();
    for (DataProtectionPolicyDeviceStats stats : getDeviceStatsCollection()) {
      if (!stats.isFinished()) {
        unfinishedDeviceStats.add(stats);
      }
    }

    return unfinishedDeviceStats;
  }

  /**
   * Returns null both when the map is absent and when no device with this ID was added.
   */
  public DataProtectionPolicyDeviceStats getStatsForDevice(String uniqueID) {
    if (this.deviceStats == null)
      return null;

    return this.deviceStats.get(uniqueID);
  }

  /**
   * Adding a device whose unique ID is already present replaces its earlier record and the
   * statistics gathered on it.
   */
  public DataProtectionPolicyDeviceStats addDevice(Device dev) {

    DataProtectionPolicyDeviceStats stats = new DataProtectionPolicyDeviceStats(
        this.taskCTXId, dev);

    this.deviceStats.put(dev.getUniqueID(), stats);

    return stats;
  }

  public Collection<DataProtectionPolicyDeviceStats> getRunningDevices() {
    Collection<DataProtectionPolicyDeviceStats> running = new ArrayList<DataProtectionPolicyDeviceStats>();
    for (DataProtectionPolicyDeviceStats stats : getDeviceStatsCollection()) {
      if (stats.isRunning()) {
        running.add(stats);
      }
    }

    return running;
  }

  /**
   * True when at least one device reports running; it builds the full running list to decide.
   */
  public boolean hasRunningDevice() {
    Collection<DataProtectionPolicyDeviceStats> running = getRunningDevices();

    if (!(running.isEmpty())) {
      return true;
    }

    return false;
  }

  public UUID getTaskExecutionContextID() {
    return this.taskCTXId;
  }

  public Long getRecoveryPointID() {
    return recoveryPointID;
  }

  public void setRecoveryPointID(Long recoveryPointID) {
    this.recoveryPointID = recoveryPointID;
  }
  
  public Date getCreatedOnTimestamp() {
		return createdOnTimestamp;
	}

	public void setCreatedOnTimestamp(Date createdOnTimestamp) {
		this.createdOnTimestamp = createdOnTimestamp;
	}

  /**
   * Adds the uncompressed byte totals of finished devices only; the result is 0 when no device is
   * finished or none was added.
   */
  public long getFinishedTotalUnCompressedBytes() {
    long total = 0l;
    for (DataProtectionPolicyDeviceStats stats : this.deviceStats.values()) {
      if (stats.isFinished()) {
        total += stats.getTotalUnCompressedBytes();
      }
    }

    return total;
  }

  /**
   * Averages the per-device rates instead of dividing total blocks by total time, so rates of 100
   * and 51 give 151 / 2 = 75 with the remainder dropped.
   */
  public long getFinishedTotalBlocksPerSecond() {
    long total = 0l;
    int count = 0;
    for (DataProtectionPolicyDeviceStats stats : this.deviceStats.values()) {
      if (stats.isFinished()) {
        total += stats.getTotalBlocksPerSecond();
        count++;
      }
    }

    // Guards the division when no device is finished.
    if (count == 0) {
      return 0l;
    }

    return total / count;
  }

  public long getFinishedTotalBlocks() {
    long total = 0l;
    for (DataProtectionPolicyDeviceStats stats : this.deviceStats.values()) {
      if (stats.isFinished()) {
        total += stats.getTotalBlocks();
      }
    }

    return total;
  }

  /**
   * Starts from 0, so the result is never below 0, and it is 0 when no device is finished.
   */
  public long getFinishedMaxBlocksPerSecond() {
    long max = 0l;
    int count = 0;
    for (DataProtectionPolicyDeviceStats stats : this.deviceStats.values()) {
      if (stats.isFinished()) {
        if (stats.getMaxBlocksPerSecond() > max) {
          max = stats.getMaxBlocksPerSecond();
        }
        count++;
      }
    }

    if (count == 0) {
      return 0l;
    }

    return max;
  }

  /**
   * 0 stands for not yet set: whenever the running minimum is 0, the next device's value reseeds
   * it, so the result depends on map order; minimums 5, 0, 7 go to 5, then 0, then 7.
   */
  public long getFinishedMinBlocksPerSecond() {
    long min = 0l;
    int count = 0;
    for (DataProtectionPolicyDeviceStats stats : this.deviceStats.values()) {
      if (stats.isFinished()) {
        if (min == 0) {
          min = stats.getMinBlocksPerSecond();
        }

        if (stats.getMinBlocksPerSecond() < min) {
          min = stats.getMinBlocksPerSecond();
        }

        count++;
      }
    }

    if (count == 0) {
      return 0l;
    }

    return min;
  }

  /**
   * Current variants include every device, finished or not, and give 0 for an empty map.
   */
  public long getCurrentTotalUnCompressedBytes() {
    long total = 0l;
    for (DataProtectionPolicyDeviceStats stats : this.deviceStats.values()) {
      total += stats.getTotalUnCompressedBytes();
    }

    return total;
  }

  public long getCurrentTotalBlocksPerSecond() {
    long total = 0l;
    int count = 0;
    for (DataProtectionPolicyDeviceStats stats : this.deviceStats.values()) {
      total += stats.getTotalBlocksPerSecond();
      count++;
    }

    if (count == 0) {
      return 0l;
    }

    return total / count;
  }

  public long getCurrentTotalBlocks() {
    long total = 0l;
    for (DataProtectionPolicyDeviceStats stats : this.deviceStats.values()) {
      total += stats.getTotalBlocks();
    }

    return total;
  }

  public long getCurrentMaxBlocksPerSecond() {
    long max = 0l;
    int count = 0;
    for (DataProtectionPolicyDeviceStats stats : this.deviceStats.values()) {
      if (stats.getMaxBlocksPerSecond() > max) {
        max = stats.getMaxBlocksPerSecond();
      }
      count++;
    }

    if (count == 0) {
      return 0l;
    }

    return max;
  }

  /**
   * Uses the same 0-as-unset seeding as the finished minimum, but over all devices.
   */
  public long getCurrentMinBlocksPerSecond() {
    long min = 0l;
    int count = 0;
    for (DataProtectionPolicyDeviceStats stats : this.deviceStats.values()) {
      if (min == 0) {
        min = stats.getMinBlocksPerSecond();
      }

      if (stats.getMinBlocksPerSecond() < min) {
        min = stats.getMinBlocksPerSecond();
      }

      count++;
    }

    if (count == 0) {
      return 0l;
    }

    return min;
  }

  /**
   * Mean of the finished devices' byte rates, truncated like the block-rate mean.
   */
  public long getFinishedTotalBytesPerSecond() {
    long total = 0l;
    int count = 0;
    for (DataProtectionPolicyDeviceStats stats : this.deviceStats.values()) {
      if (stats.isFinished()) {
        total += stats.getTotalBytesPerSecond();
        count++;
      }
    }

    if (count == 0) {
      return 0l;
    }

    return total / count;
  }

  /**
   * Each finished device's ratio gets equal weight, however many bytes it moved; the result is 0
   * when no device is finished.
   */
  public double getFinishedCompressionRatio() {
    double total = 0;
    int count = 0;
    for (DataProtectionPolicyDeviceStats stats : this.deviceStats.values()) {
      if (stats.isFinished()) {
        total += stats.getCompressionRatio();
        count++;
      }
    }

    if (count == 0) {
      return 0;
    }

    return total / count;
  }

  /**
   * Equal-weight mean of the ratios of all devices, including unfinished ones.
   */
  public double getCurrentCompressionRatio() {
    double total = 0;
    int count = 0;
    for (DataProtectionPolicyDeviceStats stats : this.deviceStats.values()) {
      total += stats.getCompressionRatio();
      count++;
    }

    if (count == 0) {
      return 0;
    }

    return total / count;
  }

  public long getFinishedMaxBytesPerSecond() {
    long max = 0l;
    int count = 0;
    for (DataProtectionPolicyDeviceStats stats : this.deviceStats.values()) {
      if (stats.isFinished()) {
        if (stats.getMaxBytesPerSecond() > max) {
          max = stats.getMaxBytesPerSecond();
        }
        count++;
      }
    }

    if (count == 0) {
      return 0l;
    }

    return max;
  }

  /**
   * Same 0-as-unset seeding as the block minimum, so after a device reporting 0 the next device's
   * value takes over.
   */
  public long getFinishedMinBytesPerSecond() {
    long min = 0l;
    int count = 0;
    for (DataProtectionPolicyDeviceStats stats : this.deviceStats.values()) {
      if (stats.isFinished()) {
        if (min == 0) {
          min = stats.getMinBytesPerSecond();
        }

        if (stats.getMinBytesPerSecond() < min) {
          min = stats.getMinBytesPerSecond();
        }

        count++;
      }
    }

    if (count == 0) {
      return 0l;
    }

    return min;
  }

  public long getFinishedTotalBytes() {
    long total = 0l;
    for (DataProtectionPolicyDeviceStats stats : this.deviceStats.values()) {
      if (stats.isFinished()) {
        total += stats.getTotalBytes();
      }
    }

    return total;
  }

  /**
   * Sums per-device durations rather than measuring wall-clock time, so two devices each running
   * 3000 ms side by side give 6000.
   */
  public long getFinishedTotalTimeMilis() {
    long total = 0l;
    for (DataProtectionPolicyDeviceStats stats : this.deviceStats.values()) {
      if (stats.isFinished()) {
        total += stats.getTotalTimeMilis();
      }
    }

    return total;
  }

  /**
   * Sums the milliseconds first and divides once with truncation, so 2500 ms gives 2.
   */
  public long getFinishedTotalTimeSeconds() {
    long total = 0l;
    for (DataProtectionPolicyDeviceStats stats : this.deviceStats.values()) {
      if (stats.isFinished()) {
        total += stats.getTotalTimeMilis();
      }
    }

    return total / 1000;
  }

  /**
   * Same sum as the seconds version, divided by 1000.0 instead, so 2500 ms gives 2.5.
   */
  public double getFinishedTotalTimeSecondsDecimal() {
    long total = 0l;
    for (DataProtectionPolicyDeviceStats stats : this.deviceStats.values()) {
      if (stats.isFinished()) {
        total += stats.getTotalTimeMilis();
      }
    }

    return total / 1000.0;
  }

  /**
   * Mean over every device, including those still running.
   */
  public long getCurrentTotalBytesPerSecond() {
    long total = 0l;
    int count = 0;
    for (DataProtectionPolicyDeviceStats stats : this.deviceStats.values()) {
      total += stats.getTotalBytesPerSecond();
      count++;
    }

    if (count == 0) {
      return 0l;
    }

    return total / count;
  }

  public long getCurrentMaxBytesPerSecond() {
    long max = 0l;
    int count = 0;
    for (DataProtectionPolicyDeviceStats stats : this.deviceStats.values()) {
      if (stats.getMaxBytesPerSecond() > max) {
        max = stats.getMaxBytesPerSecond();
      }
      count++;
    }

    if (count == 0) {
      return 0l;
    }

    return max;
  }

  public long getCurrentMinBytesPerSecond() {
    long min = 0l;
    int count = 0;
    for (DataProtectionPolicyDeviceStats stats : this.deviceStats.values()) {
      if (min == 0) {
        min = stats.getMinBytesPerSecond();
      }

      if (stats.getMinBytesPerSecond() < min) {
        min = stats.getMinBytesPerSecond();
      }

      count++;
    }

    if (count == 0) {
      return 0l;
    }

    return min;
  }

  public long getCurrentTotalBytes() {
    long total = 0l;
    for (DataProtectionPolicyDeviceStats stats : this.deviceStats.values()) {
      total += stats.getTotalBytes();
    }

    return total;
  }

  /**
   * Sums the per-device durations of all devices, finished or not.
   */
  public long getCurrentTotalTimeMilis() {
    long total = 0l;
    for (DataProtectionPolicyDeviceStats stats : this.deviceStats.values()) {
      total += stats.getTotalTimeMilis();
    }

    return total;
  }

  public long getCurrentTotalTimeSeconds() {
    long total = 0l;
    for (DataProtectionPolicyDeviceStats stats : this.deviceStats.values()) {
      total += stats.getTotalTimeMilis();
    }

    return total / 1000;
  }

  public double getCurrentTotalTimeSecondsDecimal() {
    long total = 0l;
    for (DataProtectionPolicyDeviceStats stats : this.deviceStats.values()) {
      total += stats.getTotalTimeMilis();
    }

    return total / 1000.0;
  }

  /**
   * Starts as an empty list; the setter replaces the reference, so a null passed in makes this
   * return null.
   */
  public List<String> getDefaultPathsExcluded() {
    return defaultPathsExcluded;
  }

  public void setDefaultPathsExcluded(List<String> defaultPathsExcluded) {
    this.defaultPathsExcluded = defaultPathsExcluded;
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof DataProtectionPolicyDeviceStats)) {
      return false;
    }

    DataProtectionPolicyDeviceStats o = (DataProtectionPolicyDeviceStats) obj;
    if (o.getTaskExecutionContextID() == getTaskExecutionContextID()) {
      return true;
    }

    return false;
  }
}
