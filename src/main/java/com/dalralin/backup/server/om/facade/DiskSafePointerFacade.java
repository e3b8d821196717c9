/*
 * Deletes a DiskSafePointer after setting the diskSafePointer link of every DiskSafeTaskInstance
 * that points at it to null, all in one transaction that is rolled back on any failure; other
 * operations come from the base facade.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.DiskSafeTaskInstance;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.om.query.SelectQueryBuilder;
import com.dalralin.backup.server.om.uuid.UUID;

import java.util.List;

import javax.persistence.EntityTransaction;
import javax.persistence.Query;
import javax.persistence.TransactionRequiredException;

public class DiskSafePointerFacade extends BaseOMFacade<DiskSafePointer,UUID> {
	
	
	@Override
	public UUID primaryKeyFromString(String idText) {
		return UUID.fromString( idText );
	}


	@Override
	public synchronized void remove( DiskSafePointer dsp ) throws PersistenceException {
		//Referenzen auf diesen DiskSafePointer lösen, bevor er gelöscht wird.
		EntityTransaction tx = em.getTransaction();
		try {
			tx.begin();
			// Only the id of the passed pointer is used, so it may be detached.
			DiskSafePointer ref = em.getReference(DiskSafePointer.class,dsp.getId());
		
			QueryParameter<DiskSafePointer> param = new QueryParameter<DiskSafePointer>("diskSafePointer","diskSafePointer",ref,QueryComparisonOperator.EQUAL);
		
		
			SelectQueryBuilder dstiBuilder = new SelectQueryBuilder(DiskSafeTaskInstance.class);
			dstiBuilder.addQueryParameter(param);
		
		
			Query dstiQuery = em.createQuery( dstiBuilder.getQueryText() );
			// The name bound here must match the parameter the builder wrote into the query text;
			// a mismatch raises IllegalArgumentException and a rollback.
			dstiQuery.setParameter( "diskSafePointer", ref );
			List<DiskSafeTaskInstance> dstiList = dstiQuery.getResultList();
			// For example, a pointer used by three task instances yields three link updates and
			// one delete, committed together.
			for( DiskSafeTaskInstance dsti : dstiList ) {
				dsti.setDiskSafePointer(null);
				em.merge( dsti );
			}
			em.remove( ref );
			tx.commit();
		} catch (IllegalStateException e1) {
			tx.rollback();
			throw new PersistenceException(e1,COULD_NOT_REMOVE_ENTITY);
		} catch (IllegalArgumentException e1) {
			tx.rollback();
			throw new PersistenceException(e1,COULD_NOT_REMOVE_ENTITY);
		} catch (TransactionRequiredException e1) {
			tx.rollback();
			throw new PersistenceException(e1,COULD_NOT_REMOVE_ENTITY);
		} catch (javax.persistence.PersistenceException pe) {
			if (tx.isActive()) tx.rollback();
			throw new PersistenceException(pe,COULD_NOT_REMOVE_ENTITY);
		}
	}

	
	

}
