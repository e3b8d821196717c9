/*
 * Volume entities get the inherited persistence operations unchanged; id text becomes a key
 * through UUID.fromString.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.backup.server.om.uuid.UUID;

public class VolumeFacade extends BaseOMFacade<Volume,UUID> {
	
	@Override
	public UUID primaryKeyFromString(String idText) {
		return UUID.fromString( idText );
	}
	
	
}
