/*
 * Deletes an Agent together with its links: in one transaction it finds every
 * TaskExecutionContext, AgentTaskInstance and DiskSafePointer whose agent is the one being
 * removed, sets their agent to null, then removes the agent. Any failure rolls back the whole set,
 * so either all links are cleared and the agent is gone, or nothing changes. Other operations come
 * from the base facade.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.AgentTaskInstance;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.om.query.SelectQueryBuilder;
import com.dalralin.backup.server.om.uuid.UUID;

import java.util.List;

import javax.persistence.EntityTransaction;
import javax.persistence.Query;
import javax.persistence.TransactionRequiredException;

public class AgentFacade extends BaseOMFacade<Agent,UUID> {
	
	
	@Override
	public UUID primaryKeyFromString(String idText) {
		return UUID.fromString( idText );
	}


	@Override
	public synchronized void remove( Agent e ) throws PersistenceException {
		//Referenzen auf diesen Agent lösen, bevor er gelöscht wird.
		EntityTransaction tx = em.getTransaction();
		try {
			tx.begin();
			// A reference is used so the caller's Agent may be detached, since only its id is
			// read; an id with no row ends in a JPA exception handled by the last catch block.
			Agent eref = em.getReference(Agent.class,e.getId());
			// One equality parameter is shared by all three builders, so the three queries differ
			// only in the entity type they select.
			QueryParameter<Agent> agentParam = new QueryParameter<Agent>("agent","agent",eref,QueryComparisonOperator.EQUAL);
		
			SelectQueryBuilder tecBuilder = new SelectQueryBuilder(TaskExecutionContext.class);
			tecBuilder.addQueryParameter(agentParam);
		
			SelectQueryBuilder agentTaskInstanceBuilder = new SelectQueryBuilder( AgentTaskInstance.class );
			agentTaskInstanceBuilder.addQueryParameter(agentParam);
		
			SelectQueryBuilder diskSafePointerBuilder = new SelectQueryBuilder( DiskSafePointer.class );
			diskSafePointerBuilder.addQueryParameter(agentParam);
		
			Query tecQuery = em.createQuery( tecBuilder.getQueryText() );
			// setParameter throws IllegalArgumentException, caught below, if the built query text
			// has no parameter of this name; all three queries bind the same name.
			tecQuery.setParameter( "agent", eref );
			Query agentTaskInstanceQuery = em.createQuery( agentTaskInstanceBuilder.getQueryText() );
			agentTaskInstanceQuery.setParameter( "agent", eref );
			Query diskSafePointerQuery = em.createQuery( diskSafePointerBuilder.getQueryText() );
			diskSafePointerQuery.setParameter( "agent", eref );
			List<TaskExecutionContext> tecs = tecQuery.getResultList();
			// Results are managed in this transaction, so each nulled agent field is written at
			// commit.
			for( TaskExecutionContext tec : tecs ) {
				tec.setAgent(null);
				em.merge( tec );
			}
			List<AgentTaskInstance> atis = agentTaskInstanceQuery.getResultList();
			for( AgentTaskInstance ati : atis ) {
				ati.setAgent( null );
				em.merge( ati );
			}
			
			List<DiskSafePointer> dsplist = diskSafePointerQuery.getResultList();
			for( DiskSafePointer dsp : dsplist ) {
				dsp.setAgent( null );
				em.merge(dsp);
			}
			// The agent is removed in the same transaction as the link updates, so the commit
			// leaves no row pointing at it.
			em.remove( eref );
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
