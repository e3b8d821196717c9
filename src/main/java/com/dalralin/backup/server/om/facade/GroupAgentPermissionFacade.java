/*
 * Ties GroupAgentPermission entities to the base facade, parsing id text into the project's UUID
 * type; all operations are inherited.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.entity.GroupAgentPermission;
import com.dalralin.backup.server.om.uuid.UUID;

public class GroupAgentPermissionFacade extends BaseOMFacade<GroupAgentPermission,UUID> {
	
	@Override
	public UUID primaryKeyFromString(String idText) {
		return UUID.fromString( idText );
	}
	
	
}
