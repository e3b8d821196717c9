/*
 * JPA-backed implementation of the disk safe metadata queries, running every persist and query on
 * the one entity manager given at construction. Single lookups by id return null when nothing
 * matches and throw when more than one row matches. The filtered lists leave out deleted recovery
 * points or removed devices by comparing state with an enum parameter. No method here begins or
 * commits a transaction.
 */
package com.dalralin.backup.server.disksafe.metadata;

import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class DiskSafeMetaDataEAOImpl implements DiskSafeMetaDataEAO {
  private EntityManager em;

  protected DiskSafeMetaDataEAOImpl(EntityManager em) {
    this.em = em;
  }

  @Override
  public void createMetaData(DiskSafeMetaData entity) {
    em.persist(entity);
  }

  @Override
  public int getMetaDataVersion() {
    // getSingleResult expects exactly one metadata row. JPA throws if the table has no rows or
    // several.
    Query q = em.createQuery("SELECT d.version FROM DiskSafeMetaData AS d");
    return (Integer) q.getSingleResult();
  }

  @Override
  public DiskSafeMetaData openMetaData() {
    Query q = em.createQuery("SELECT d FROM DiskSafeMetaData AS d");
    return (DiskSafeMetaData) q.getSingleResult();
  }

  @Override
  public RecoveryPoint createRecoveryPoint() {
    // A new recovery point gets the current time and an UNKNOWN OS type before it is persisted.
    RecoveryPoint rp = new RecoveryPoint();
    rp.setCreatedOnTimestamp(new Date());
    rp.setOsType(RecoveryPoint.OSType.UNKNOWN);
    em.persist(rp);
    return rp;
  }

  @Override
  public Device findDevice(String uniqueID) {
    Query q = em.createQuery("SELECT x FROM Device AS x WHERE x.uniqueID = ?");
    // Binds the positional ? placeholder as parameter 1.
    q.setParameter(1, uniqueID);
    List rs = q.getResultList();
    // More than one device with the same unique id is treated as an error instead of returning
    // either match.
    if (rs.size() > 1) throw new RuntimeException("Found two filesystems with id " + uniqueID);
    if (rs.size() == 0) return null;
    return (Device) rs.get(0);
  }

  @Override
  public RecoveryPoint findRecoveryPoint(long id) {
    Query q = em.createQuery("SELECT x FROM RecoveryPoint AS x WHERE x.id = ?");
    q.setParameter(1, id);
    List rs = q.getResultList();
    if (rs.size() > 1) throw new RuntimeException("Found two recovery points with id " + id);
    if (rs.size() == 0) return null;
    return (RecoveryPoint) rs.get(0);
  }

  @Override
  public List<RecoveryPoint> getRecoveryPoints() {
    Query q = em.createQuery("SELECT x FROM RecoveryPoint AS x");
    return q.getResultList();
  }

  @Override
  public List<RecoveryPoint> getNondeletedRecoveryPoints() {
    // Uses a numbered ?1 placeholder, bound to the DELETED state, so only recovery points in any
    // other state are returned.
    Query q = em.createQuery("SELECT rp FROM RecoveryPoint AS rp WHERE rp.state != ?1");
    q.setParameter(1, RecoveryPoint.RecoveryPointState.DELETED);
    return q.getResultList();
  }

  @Override
  public List<Device> getAllDevices() {
    Query q = em.createQuery("SELECT d FROM Device AS d");
    return q.getResultList();
  }

  @Override
  public List<Device> getNonremovedDevices() {
    // Leaves out devices in the REMOVED state in the same way.
    Query q = em.createQuery("SELECT d FROM Device AS d WHERE d.state != ?1");
    q.setParameter(1, Device.DeviceState.REMOVED);
    return q.getResultList();
  }
}
