/*
 * Declares the metadata data-access operations: storing and reading the disk safe's metadata
 * record and its version, creating and finding recovery points by id, finding devices by unique
 * id, and listing recovery points and devices either in full or without deleted or removed
 * entries.
 */
package com.dalralin.backup.server.disksafe.metadata;

import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;

import java.util.List;

public interface DiskSafeMetaDataEAO {
  public void createMetaData(DiskSafeMetaData entity);

  public int getMetaDataVersion();

  public DiskSafeMetaData openMetaData();

  public List<RecoveryPoint> getRecoveryPoints();

  public List<RecoveryPoint> getNondeletedRecoveryPoints();

  public RecoveryPoint createRecoveryPoint();

  public RecoveryPoint findRecoveryPoint(long id);

  public Device findDevice(String id);

  public List<Device> getAllDevices();

  public List<Device> getNonremovedDevices();
}
