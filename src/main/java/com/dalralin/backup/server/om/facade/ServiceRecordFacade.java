/*
 * Id text is parsed by the project's UUID.fromString; every persistence operation is inherited
 * unchanged from the base facade.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.entity.ServiceRecord;
import com.dalralin.backup.server.om.uuid.UUID;

/**
 * Facade for ServiceRecord entities, keyed by UUID.
 */
public class ServiceRecordFacade extends BaseOMFacade<ServiceRecord,UUID> {
	
	@Override
	public UUID primaryKeyFromString(String idText) {
		return UUID.fromString(idText);
	}
	
}
