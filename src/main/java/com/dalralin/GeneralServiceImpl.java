/*
 * Stores service data as one ServiceRecord per numeric type through EntityManagerFacade, except
 * HOST_COUNT, whose value is the current agent count. Every method is synchronized on the
 * instance. Java monitors are reentrant, so mergeServiceData and updateServiceData can call
 * getServiceData and each other while holding the lock.
 */
package com.dalralin;

import com.dalralin.backup.server.facade.ServerException;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.ServiceRecord;

import mazz.i18n.annotation.I18NMessage;

public class GeneralServiceImpl implements GeneralService{
	@I18NMessage("Failed to save service data to DB")
	public static final String FAILED_TO_SAVE_SERVICE_DATA_TO_DB = "Errors.Main.failed-to-save-service-data";
	@I18NMessage("Failed to remove service data to DB")
	public static final String FAILED_TO_REMOVE_SERVICE_DATA_TO_DB = "Errors.Main.failed-to-remove-service-data";

	public synchronized String getServiceData(long objectType, Object options) {
		// The count is returned as decimal text, for example "3" for three agents, so this type
		// never yields null.
		if(objectType == HOST_COUNT) {
			return String.valueOf(getAgentCount());
		} else {
			ServiceRecord serviceRecord = EntityManagerFacade.getSingleServiceRecordByType(objectType);
			if(serviceRecord == null){
				return null;
			}
			return serviceRecord.getObject();
		}
	}

	public synchronized int getAgentCount() {
		return EntityManagerFacade.getAgentCount();
	}

	/**
	 * Insert only: returns false without writing when getServiceData finds a value, which is
	 * always the case for HOST_COUNT.
	 */
	public synchronized boolean mergeServiceData(long objectType, String object)
	throws ServerException
	{
		Object so = getServiceData(objectType, null);
		if (so != null) {
			return false;
		}
		ServiceRecord serviceRecord = new ServiceRecord();
		serviceRecord.setObjectType(objectType);
		serviceRecord.setObject(object);
		try {
			EntityManagerFacade.merge(serviceRecord);
			return true;
		} catch (PersistenceException e) {
			// Persistence failures surface as a ServerException with the save-failed key.
			throw new ServerException(FAILED_TO_SAVE_SERVICE_DATA_TO_DB);
		}
	}

	/**
	 * Upsert: falls back to mergeServiceData when nothing is stored. Returns false for HOST_COUNT,
	 * which is answered from the agents and never stored. Being synchronized, the check
	 * and the write cannot interleave with other synchronized calls on this instance.
	 */
	public synchronized boolean updateServiceData(long objectType, String object)
	throws ServerException
	{
		Object so = getServiceData(objectType, null);
		if (so == null) {
			return mergeServiceData(objectType, object);
		}
		// Reloaded by type because getServiceData returns only the content string, not the record
		// that has to be changed and merged.
		ServiceRecord serviceRecord = EntityManagerFacade.getSingleServiceRecordByType(objectType);
		if(serviceRecord == null){
			return false;
		}
		serviceRecord.setObjectType(objectType);
		serviceRecord.setObject(object);
		try {
			EntityManagerFacade.merge(serviceRecord);
			return true;
		} catch (PersistenceException e) {
			throw new ServerException(FAILED_TO_SAVE_SERVICE_DATA_TO_DB, e);
		}
	}
	
	public synchronized boolean removeServiceData(long objectType)
	throws ServerException
	{
		// Returns false when no record of this type exists, so removing the same type twice gives
		// true and then false.
		ServiceRecord serviceRecord = EntityManagerFacade.getSingleServiceRecordByType(objectType);
		if (serviceRecord == null){ 
			return false;
		}
		try {
			EntityManagerFacade.remove(serviceRecord);
			return true;
		} catch (PersistenceException e) {
			throw new ServerException(FAILED_TO_REMOVE_SERVICE_DATA_TO_DB,e);
		}
		
		
	}
}
