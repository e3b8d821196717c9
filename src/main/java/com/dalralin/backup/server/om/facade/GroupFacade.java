/*
 * Base facade for Group entities, with keys parsed by the project's UUID.fromString.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.entity.Group;
import com.dalralin.backup.server.om.uuid.UUID;

public class GroupFacade extends BaseOMFacade<Group,UUID> {
	
	
	@Override
	public UUID primaryKeyFromString(String idText) {
		return UUID.fromString( idText );
	}
}
