/*
 * Deletes a TaskInstance with its dependents in one transaction: execution contexts that refer to
 * it lose both their instance and schedule links, while its TaskInstanceData and TaskSchedule rows
 * are deleted before the instance itself. Any failure rolls the whole set back. Other operations
 * and key parsing follow the base facade.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.entity.TaskInstanceData;
import com.dalralin.backup.server.om.entity.TaskSchedule;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.om.query.SelectQueryBuilder;
import com.dalralin.backup.server.om.uuid.UUID;

import java.util.List;

import javax.persistence.EntityTransaction;
import javax.persistence.Query;
import javax.persistence.TransactionRequiredException;

public class TaskInstanceFacade extends BaseOMFacade<TaskInstance,UUID> {
	@Override
	public UUID primaryKeyFromString(String idText) {
		return UUID.fromString(idText);
	}

	@Override
	public synchronized void remove(TaskInstance e) throws PersistenceException {
		EntityTransaction tx = em.getTransaction();
		try {
			tx.begin();
			TaskInstance eref = em.getReference(TaskInstance.class,e.getId());
			// The same equality parameter feeds all three builders; each query then binds the
			// reference under the name taskInstance.
			QueryParameter<TaskInstance> param = new QueryParameter<TaskInstance>("taskInstance","taskInstance",eref,QueryComparisonOperator.EQUAL);
		
			SelectQueryBuilder tecBuilder = new SelectQueryBuilder( TaskExecutionContext.class );
			tecBuilder.addQueryParameter( param );
		
			SelectQueryBuilder taskScheduleBuilder = new SelectQueryBuilder( TaskSchedule.class );
			taskScheduleBuilder.addQueryParameter( param );
		
			SelectQueryBuilder tidBuilder = new SelectQueryBuilder( TaskInstanceData.class );
			tidBuilder.addQueryParameter( param );
		
			Query tecQuery = em.createQuery( tecBuilder.getQueryText() );
			tecQuery.setParameter("taskInstance", eref );
		
			Query taskScheduleQuery = em.createQuery( taskScheduleBuilder.getQueryText() );
			taskScheduleQuery.setParameter("taskInstance", eref );
		
			Query tidQuery = em.createQuery( tidBuilder.getQueryText() );
			tidQuery.setParameter("taskInstance", eref );
			List<TaskExecutionContext> tecList = tecQuery.getResultList();
			for( TaskExecutionContext tec : tecList ) {
				// The schedule link is cleared as well as the instance link; the TaskSchedule rows
				// of this instance are deleted further down in this transaction.
				tec.setTaskInstance(null);
				tec.setTaskSchedule(null);
				em.merge( tec );
			}
			List<TaskInstanceData> tidList = tidQuery.getResultList();
			// Data and schedule rows are deleted outright, while the execution contexts stay with
			// their links cleared.
			for( TaskInstanceData tid : tidList ) {
				em.remove( tid );
			}
			List<TaskSchedule> taskScheduleList = taskScheduleQuery.getResultList();
			for( TaskSchedule ts : taskScheduleList ) {
				em.remove( ts );
			}
			// Example: an instance with two execution contexts, one data row and three schedules
			// yields two updates and four deletes before this delete, all in one commit.
			em.remove(eref);
			tx.commit();
		} catch (IllegalStateException ex ) {
			tx.rollback();
			throw new PersistenceException(ex,COULD_NOT_REMOVE_ENTITY);
		} catch (IllegalArgumentException ex ) {
			tx.rollback();
			throw new PersistenceException(ex,COULD_NOT_REMOVE_ENTITY);
		} catch (TransactionRequiredException ex ) {
			tx.rollback();
			throw new PersistenceException(ex,COULD_NOT_REMOVE_ENTITY);
		} catch (javax.persistence.PersistenceException pe) {
			if (tx.isActive()) tx.rollback();
			throw new PersistenceException(pe,COULD_NOT_REMOVE_ENTITY);
		}
	}
	
	
}
