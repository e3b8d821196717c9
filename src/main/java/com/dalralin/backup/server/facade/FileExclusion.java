package com.dalralin.backup.server.facade;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A pattern of files a backup leaves out, stored in a policy's spec and sent to the agent. Two
 * exclusions are equal when pattern and both flags are equal.
 */
public class FileExclusion implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * No setters, so an exclusion keeps its values once built.
	 */
	private String exclusionPattern;
	private Boolean isRecursive;
	private Boolean isAdvanced;

	/**
	 * Boolean flags keep null, and equals treats null as different from false; two null patterns
	 * are equal.
	 */
	public FileExclusion(String exclusionPattern, Boolean isRecursive, Boolean isAdvanced) {
		this.exclusionPattern = exclusionPattern;
		this.isRecursive = isRecursive;
		this.isAdvanced = isAdvanced;
	}

	public String getExclusionPattern() {
		return exclusionPattern;
	}

	public Boolean getIsRecursive() {
		return isRecursive;
	}

	public Boolean getIsAdvanced() {
		return isAdvanced;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FileExclusion)) {
			return false;
		}
		FileExclusion other = (FileExclusion) obj;
		return new EqualsBuilder().append(exclusionPattern, other.exclusionPattern)
				.append(isRecursive, other.isRecursive).append(isAdvanced, other.isAdvanced).isEquals();
	}

	/**
	 * Uses the same three fields as equals, so equal exclusions share a hash code in sets and
	 * maps.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(exclusionPattern).append(isRecursive).append(isAdvanced)
				.toHashCode();
	}
}
