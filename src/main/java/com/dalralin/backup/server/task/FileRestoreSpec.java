/*
 * Carries the options for one file restore as a serializable bean. These cover the recovery point,
 * the file paths in condensed tree form, the base path and child tokens, the destination and
 * overwrite choices, network encryption, the NTFS access-control restore switches, and whether
 * only a size estimate is wanted. It holds values only, and every method reads or writes a single
 * field.
 */
package com.dalralin.backup.server.task;

import com.dalralin.util.tree.Tree;

import java.io.Serializable;
import java.util.List;

public class FileRestoreSpec implements Serializable {
	static final long serialVersionUID = 1L;

	/**
	 * These Boolean wrappers stay null, which differs from false, until they are set; unboxing an
	 * unset one throws NullPointerException.
	 */
	protected Boolean overWriteExisting;
	protected Boolean encryptNetwork;
	protected Boolean useAlternateLocation;
	protected String alternateLocation;
	protected Tree<String> condensedFilePaths;
	/**
	 * Primitive, so it reads 0 when never set.
	 */
	protected long recoveryPointID;
	protected boolean isWindows;
	/**
	 * Primitive, so it defaults to false.
	 */
	protected boolean estimateRestoreSize;
	protected List<String> childTokens;
	protected String basePath;
	protected Boolean restoringNTFSACLs;
	protected Boolean restoringNTFSDACLs;
	protected Boolean restoringNTFSSACLs;

	public Boolean getOverWriteExisting() {
		return overWriteExisting;
	}

	public void setOverWriteExisting(Boolean overWriteExisting) {
		this.overWriteExisting = overWriteExisting;
	}

	public Boolean getEncryptNetwork() {
		return encryptNetwork;
	}

	public void setEncryptNetwork(Boolean encryptNetwork) {
		this.encryptNetwork = encryptNetwork;
	}

	public Boolean getUseAlternateLocation() {
		return useAlternateLocation;
	}

	public void setUseAlternateLocation(Boolean useAlternateLocation) {
		this.useAlternateLocation = useAlternateLocation;
	}

	public String getAlternateLocation() {
		return alternateLocation;
	}

	public void setAlternateLocation(String alternateLocation) {
		this.alternateLocation = alternateLocation;
	}

	public Tree<String> getCondensedFilePaths() {
		return condensedFilePaths;
	}

	public void setCondensedFilePaths(Tree<String> condensedFilePaths) {
		this.condensedFilePaths = condensedFilePaths;
	}

	public long getRecoveryPointID() {
		return recoveryPointID;
	}

	public void setRecoveryPointID(long recoveryPointID) {
		this.recoveryPointID = recoveryPointID;
	}

	public boolean isWindows() {
		return isWindows;
	}

	/**
	 * The setter drops the is prefix of the field name.
	 */
	public void setWindows(boolean isWindows) {
		this.isWindows = isWindows;
	}

	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public List<String> getChildTokens() {
		return childTokens;
	}

	public void setChildTokens(List<String> childTokens) {
		this.childTokens = childTokens;
	}

	public boolean isEstimateRestoreSize() {
		return estimateRestoreSize;
	}
        
        /**
         * Both accessors return the same field, one under the is naming style and one under the
         * get style.
         */
        public boolean getEstimateRestoreSize() {
		return estimateRestoreSize;
	}

	public void setEstimateRestoreSize(boolean estimateRestoreSize) {
		this.estimateRestoreSize = estimateRestoreSize;
	}

	/**
	 * Returns the wrapper, so the value may be null and callers must check it before unboxing.
	 */
	public Boolean isRestoringNTFSACLs() {
		return restoringNTFSACLs;
	}

	public void setRestoringNTFSACLs(Boolean restoringNTFSACLs) {
		this.restoringNTFSACLs = restoringNTFSACLs;
	}

	public Boolean isRestoringNTFSDACLs() {
		return restoringNTFSDACLs;
	}

	public void setRestoringNTFSDACLs(Boolean restoringNTFSDACLs) {
		this.restoringNTFSDACLs = restoringNTFSDACLs;
	}

	public Boolean isRestoringNTFSSACLs() {
		return restoringNTFSSACLs;
	}

	public void setRestoringNTFSSACLs(Boolean restoringNTFSSACLs) {
		this.restoringNTFSSACLs = restoringNTFSSACLs;
	}
}
