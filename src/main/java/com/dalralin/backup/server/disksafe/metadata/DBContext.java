/*
 * Holds one disk safe's database handles and locations: the disk safe directory, the metadata
 * directory, an entity manager factory and the current entity manager, each of which can be
 * replaced later through its setter.
 */
package com.dalralin.backup.server.disksafe.metadata;

import java.io.File;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

public class DBContext {
  private File dsPath, mdPath;
  private EntityManagerFactory emf;
  private EntityManager em;

  /**
   * Opens a new entity manager from the given factory, so emf must not be null on this path. The
   * four-argument form takes a manager the caller already has.
   */
  public DBContext(File ds, File md, EntityManagerFactory emf) {
    this(ds, md, emf, emf.createEntityManager());
  }

  public DBContext(File ds, File md, EntityManagerFactory emf, EntityManager em) {
    this.dsPath = ds;
    this.mdPath = md;
    this.emf = emf;
    this.em = em;
  }

  public EntityManager getEm() {
    return em;
  }

  public void setEm(EntityManager em) {
    this.em = em;
  }

  public void setEmf(EntityManagerFactory emf) {
    this.emf = emf;
  }

  public File getDiskSafePath() {
    return dsPath;
  }

  public void setDiskSafePath(File ds) {
    this.dsPath = ds;
  }

  public File getMetaDataPath() {
    return mdPath;
  }

  public void setMetaDataPath(File md) {
    this.mdPath = md;
  }
}
