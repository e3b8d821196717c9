package com.dalralin.backup.server.disksafe.metadata;

import javax.persistence.EntityManager;

/**
 * Makes the entity access object for a disk safe's metadata database.
 */
public class DiskSafeMetaDataEAOFactory {
  private DiskSafeMetaDataEAOFactory() {
  }

  /**
   * Each call returns a new access object working through the given manager.
   */
  public static DiskSafeMetaDataEAO create(EntityManager em) {
    return new DiskSafeMetaDataEAOImpl(em);
  }
}
