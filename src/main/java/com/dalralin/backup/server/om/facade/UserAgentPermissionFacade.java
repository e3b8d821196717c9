/*
 * Attaches UserAgentPermission entities to the inherited transaction-per-call operations, turning
 * id text into a project UUID key.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.entity.UserAgentPermission;
import com.dalralin.backup.server.om.uuid.UUID;

public class UserAgentPermissionFacade extends BaseOMFacade<UserAgentPermission,UUID> {
	@Override
	public UUID primaryKeyFromString(String idText) {
		return UUID.fromString( idText );
	}
}
