/*
 * Supplies Long keys for Authority entities to the base facade; Long.parseLong rejects text such
 * as "abc".
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.entity.Authority;

public class AuthorityFacade extends BaseOMFacade<Authority,Long> {
	@Override
	public Long primaryKeyFromString(String idText) {
		return Long.parseLong(idText);
	}
}
