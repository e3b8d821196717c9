/*
 * User entities use the base facade unchanged, with UUID keys parsed from text by the project's
 * UUID class.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.uuid.UUID;

public class UserFacade extends BaseOMFacade<User,UUID> {
	@Override
	public UUID primaryKeyFromString(String idText) {
		return UUID.fromString( idText );
	}
}
