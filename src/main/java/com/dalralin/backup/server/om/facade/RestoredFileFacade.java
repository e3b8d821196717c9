/*
 * Base facade for RestoredFile entities with Long keys; "42" parses to 42, non-numeric text throws
 * NumberFormatException.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.entity.RestoredFile;

public class RestoredFileFacade extends BaseOMFacade<RestoredFile,Long> {
	@Override
	public Long primaryKeyFromString(String idText) {
		return Long.parseLong(idText);
	}
	
}
