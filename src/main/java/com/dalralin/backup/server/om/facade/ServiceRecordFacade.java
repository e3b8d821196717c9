package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.uuid.UUID;

/**
 * Despite its name, this facade works on Agent entities, keyed by UUID.
 */
public class ServiceRecordFacade extends BaseOMFacade<Agent,UUID> {
	
	@Override
	public UUID primaryKeyFromString(String idText) {
		return UUID.fromString(idText);
	}
	
}
