/*
 * Binds MergedRecoveryPoint entities to the base facade with a composite key type,
 * MergedRecoveryPointID, whose own fromString parses the id text.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.entity.MergedRecoveryPoint;
import com.dalralin.backup.server.om.entity.MergedRecoveryPointID;

public class MergedRecoveryPointFacade extends BaseOMFacade<MergedRecoveryPoint,MergedRecoveryPointID> {
	
	@Override
	public MergedRecoveryPointID primaryKeyFromString(String idText) {
		return MergedRecoveryPointID.fromString(idText);
	}
}
