/*
 * Contract for reading, adding, replacing and deleting service data by numeric type, plus the
 * agent count.
 */
package com.dalralin;

import com.dalralin.backup.server.facade.ServerException;

public interface GeneralService {
	/**
	 * In GeneralServiceImpl, the type answered from the agent count instead of a stored record.
	 */
	static final long HOST_COUNT = 1234500L;
	  
	  public String getServiceData(long objectType, Object options);
	  
	  public boolean mergeServiceData(long objectType, String content) throws Exception;
	  
	  public boolean updateServiceData(long objectType, String content) throws Exception;
	  
	  public int getAgentCount();
	  
	public boolean removeServiceData(long objectType) throws ServerException;
}
