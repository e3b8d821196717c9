/*
 * Shared base for the entity facades: each public operation wraps one JPA call, or a loop of them,
 * in its own transaction on the em field and commits it. On failure it rolls back and rethrows the
 * cause as the project's PersistenceException, with a message key naming the operation. Subclasses
 * supply primaryKeyFromString for their key type and may override operations, as the removal
 * cascades do. Every operation is synchronized on the facade instance, which keeps two calls on
 * one facade from beginning its single EntityTransaction at once.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.BaseEntity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityExistsException;
import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.LockModeType;
import javax.persistence.TransactionRequiredException;

import mazz.i18n.annotation.I18NMessage;

public abstract class BaseOMFacade<T extends BaseEntity<U>,U> {
	/**
	 * These constants are message keys handed to PersistenceException; the annotation holds the
	 * default text for each key.
	 */
	@I18NMessage("Could not remove entity")
	public static final String COULD_NOT_REMOVE_ENTITY = "Errors.OM.could-not-remove-entity";
	
	@I18NMessage("Could not persist entity")
	public static final String COULD_NOT_PERSIST_ENTITY = "Errors.OM.could-not-persist-entity";
	@I18NMessage("Could not persist entities")
	public static final String COULD_NOT_PERSIST_ENTITIES = "Errors.OM.could-not-persist-entities";
	
	@I18NMessage("Could not merge entity")
	public static final String COULD_NOT_MERGE_ENTITY = "Errors.OM.could-not-merge-entity";
	
	
	
	@I18NMessage("Could not refresh entity")
	public static final String COULD_NOT_REFRESH_ENTITY = "Errors.OM.could-not-refresh-entity";
	
	@I18NMessage("Could not lock entity")
	public static final String COULD_NOT_LOCK_ENTITY = "Errors.OM.could-not-lock-entity";
	
	
	
	/**
	 * Set once per instance by this initializer; because getEntityManager is overridable and
	 * called during construction, an override runs before any subclass field is initialized.
	 */
	protected EntityManager em = getEntityManager();
	
	protected EntityManager getEntityManager() {
		return EntityManagerFacade.getEntityManager();
	}

	
	
	
	
	/**
	 * Parses the text form of an id into this facade's key type; subclasses choose the parser,
	 * such as Long.parseLong or the project's UUID.fromString.
	 */
	public abstract U primaryKeyFromString(String idText);
	
	
	public synchronized void lock(T e, LockModeType lmt) throws PersistenceException {
		EntityTransaction tx = em.getTransaction();
		try {
	
			tx.begin();
			// The transaction is committed right after em.lock, so the lock lasts only for this
			// call; a detached or non-entity argument gives IllegalArgumentException.
			em.lock(e, lmt);
			tx.commit();
		} catch( IllegalStateException ise ) {
			tx.rollback();
			throw new PersistenceException(ise,COULD_NOT_LOCK_ENTITY);
		} catch( IllegalArgumentException iae ) {
			tx.rollback();
			throw new PersistenceException(iae,COULD_NOT_LOCK_ENTITY);
		} catch ( TransactionRequiredException tre ) {
			tx.rollback();
			throw new PersistenceException(tre,COULD_NOT_LOCK_ENTITY);
		} catch (javax.persistence.PersistenceException pe) {
			if (tx.isActive()) tx.rollback();
			throw new PersistenceException(pe,COULD_NOT_LOCK_ENTITY);
		}
	}


	
	public synchronized T merge( T e ) throws PersistenceException {
		T rv;
		EntityTransaction tx = em.getTransaction();
		try {
			tx.begin();
			// Returns the managed copy from em.merge, not the argument; later changes to e itself
			// are not tracked.
			rv = em.merge(e);
			tx.commit();
		} catch( IllegalStateException ise) {
			tx.rollback();
			throw new PersistenceException(ise,COULD_NOT_MERGE_ENTITY);
		} catch( IllegalArgumentException iae ) {
			tx.rollback();
			throw new PersistenceException(iae,COULD_NOT_MERGE_ENTITY);
		} catch( TransactionRequiredException tre ) {
			tx.rollback();
			throw new PersistenceException(tre,COULD_NOT_MERGE_ENTITY);
		} catch (javax.persistence.PersistenceException pe) {
			if (tx.isActive()) tx.rollback();
			throw new PersistenceException(pe,COULD_NOT_MERGE_ENTITY);
		}
		return rv;
	}
	/**
	 * Synchronized like merge; all merges commit together or are rolled back together.
	 */
	public synchronized <T extends BaseEntity<?>> List<T> mergeAll( List<T> beList ) throws PersistenceException {
		// The method's own type variable T shadows the class's, so the list may hold entities of
		// any type, not only this facade's. Results keep input order; an empty list commits an
		// empty transaction and returns an empty list.
		EntityTransaction tx = em.getTransaction();
		List<T> rvl = new ArrayList<T>();
		try {
			tx.begin();
			for( T obj : beList ) {
				T rv = em.merge(obj);
				rvl.add(rv);
			}
			tx.commit();
		} catch( EntityExistsException eee) {
			tx.rollback();
			throw new PersistenceException(eee,COULD_NOT_PERSIST_ENTITIES);
		} catch( IllegalStateException ise) {
			tx.rollback();
			throw new PersistenceException(ise,COULD_NOT_PERSIST_ENTITIES);
		} catch( IllegalArgumentException iae ) {
			tx.rollback();
			throw new PersistenceException(iae,COULD_NOT_PERSIST_ENTITIES);
		} catch( TransactionRequiredException tre ) {
			tx.rollback();
			throw new PersistenceException(tre,COULD_NOT_PERSIST_ENTITIES);
		} catch (javax.persistence.PersistenceException pe) {
			if (tx.isActive()) tx.rollback();
			throw new PersistenceException(pe,COULD_NOT_PERSIST_ENTITIES);
		}
		return rvl;
	}

	
	public synchronized void persist( T e ) throws PersistenceException {
		
		// A null entity is rejected before any transaction is opened.
		if(e == null) {
			throw new NullPointerException();
		}
		
		EntityTransaction tx = em.getTransaction();
		try {
			tx.begin();
			em.persist(e);
			tx.commit();
		} catch(EntityExistsException eee) {
			tx.rollback();
			throw new PersistenceException(eee,COULD_NOT_PERSIST_ENTITY);
		} catch(IllegalStateException ise) {
			tx.rollback();
			throw new PersistenceException(ise,COULD_NOT_PERSIST_ENTITY);
		} catch( IllegalArgumentException iae ) {
			tx.rollback();
			throw new PersistenceException(iae,COULD_NOT_PERSIST_ENTITY);
		} catch(TransactionRequiredException tre ) {
			tx.rollback();
			throw new PersistenceException(tre,COULD_NOT_PERSIST_ENTITY);
		} catch (javax.persistence.PersistenceException pe) {
			if (tx.isActive()) tx.rollback();
			throw new PersistenceException(pe,COULD_NOT_PERSIST_ENTITY);
		}
	}
	public synchronized <T extends BaseEntity<?>> void persistAll(List<T> beList) throws PersistenceException {
		// As in mergeAll, the type variable shadows the class's, so mixed entity types are
		// allowed; one failing persist undoes every persist in the list.
		EntityTransaction tx = em.getTransaction();
		try {
			tx.begin();
			for( T obj : beList ) {
				em.persist(obj);
			}
			tx.commit();
		} catch( EntityExistsException eee) {
			tx.rollback();
			throw new PersistenceException(eee,COULD_NOT_PERSIST_ENTITIES);
		} catch( IllegalStateException ise) {
			tx.rollback();
			throw new PersistenceException(ise,COULD_NOT_PERSIST_ENTITIES);
		} catch( IllegalArgumentException iae ) {
			tx.rollback();
			throw new PersistenceException(iae,COULD_NOT_PERSIST_ENTITIES);
		} catch( TransactionRequiredException tre ) {
			tx.rollback();
			throw new PersistenceException(tre,COULD_NOT_PERSIST_ENTITIES);
		} catch (javax.persistence.PersistenceException pe) {
			if (tx.isActive()) tx.rollback();
			throw new PersistenceException(pe,COULD_NOT_PERSIST_ENTITIES);
		}
	}
	
	
	public synchronized void refresh( T e ) throws PersistenceException {
		EntityTransaction tx = em.getTransaction();
		try {
			tx.begin();
			// Reloads e from the database, overwriting unsaved changes; e must be managed by em,
			// else IllegalArgumentException.
			em.refresh(e);
			tx.commit();
		} catch(IllegalStateException ise) {
			tx.rollback();
			throw new PersistenceException(ise,COULD_NOT_REFRESH_ENTITY);
		} catch( IllegalArgumentException iae ) {
			tx.rollback();
			throw new PersistenceException(iae,COULD_NOT_REFRESH_ENTITY);
		} catch(TransactionRequiredException tre ) {
			tx.rollback();
			throw new PersistenceException(tre,COULD_NOT_REFRESH_ENTITY);
		} catch (javax.persistence.PersistenceException pe) {
			if (tx.isActive()) tx.rollback();
			throw new PersistenceException(pe,COULD_NOT_REFRESH_ENTITY);
		}
	}
	
	public synchronized void remove( T e ) throws PersistenceException {
		EntityTransaction tx = em.getTransaction();
		try {
			tx.begin();
			// Looks up a reference by runtime class and id so a detached entity can be removed;
			// subclasses with links to clear override this method.
			T eref = em.getReference((Class<T>)e.getClass(),e.getId());
			em.remove(eref);
			tx.commit();
		} catch(IllegalStateException ise) {
			tx.rollback();
			throw new PersistenceException(ise,COULD_NOT_REMOVE_ENTITY);
		} catch( IllegalArgumentException iae ) {
			tx.rollback();
			throw new PersistenceException(iae,COULD_NOT_REMOVE_ENTITY);
		} catch(TransactionRequiredException tre ) {
			tx.rollback();
			throw new PersistenceException(tre,COULD_NOT_REMOVE_ENTITY);
		} catch (javax.persistence.PersistenceException pe) {
			if (tx.isActive()) tx.rollback();
			throw new PersistenceException(pe,COULD_NOT_REMOVE_ENTITY);
		}
	}
	
}
