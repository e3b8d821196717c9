package com.dalralin.backup.server.disksafe.blockstore;

/**
 * How the blocks of a disk safe are encrypted. Stored by ordinal (metadata database) and by name
 * (block store header), and sent to the agent as the ordinal, so NONE must stay first and no
 * constant may be renamed or reordered.
 */
public enum EncryptionType {
	/**
	 * Add new constants after BLOWFISH, so that existing ordinals keep their meaning.
	 */
	NONE,
	/** Blowfish, with the key kept under the disk safe password (see DiskSafeMetaData.decryptUsingPassword). */
	BLOWFISH;
}
