/*
 * Stand-in: no NTFS reader is written (nothing served does it, and it would outgrow its callers).
 * Nothing builds this class; opening a recovery point's file system refuses with an FsException
 * (RecoveryPoint2.openAsFileSystem). It names what the file restore reads of an NTFS inode.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.Inode;

import java.io.IOException;

public abstract class NtfsInode extends Inode {
	/**
	 * The security descriptor of the file.
	 */
	public interface Acl {
		public byte[] getByteArray() throws FsException;
	}

	/**
	 * The standard information attribute; times are NT times (100 ns since 1601).
	 */
	public interface StdInfo {
		/**
		 * A bit mask of the NTFS file attribute flags, widened to a long.
		 */
		public long getFileAttrFlags();

		public long getAccessTimeNT();

		/**
		 * Like every other NT time, this counts 100 ns ticks. To turn it into Java milliseconds,
		 * divide by 10,000 and subtract the 1601-to-1970 offset.
		 */
		public long getModifyTimeNT();

		public long getCreationTimeNT();
	}

	public abstract Acl getAcl();

	public abstract StdInfo getStdInfo();

	/**
	 * Gives the raw reparse data of the file. Reading it can fail with either an I/O error or a
	 * file system error.
	 */
	public abstract byte[] getReparseBuffer() throws IOException, FsException;

	/**
	 * Whether the $Secure file, which holds the security descriptors, was read.
	 */
	public abstract boolean isSecureLoaded();
}
