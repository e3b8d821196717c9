package com.dalralin.backup.server.disksafe.metadata.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * What the agent reported of a device's file system. Embedded in Device and
 * RecoveryPointMembership. The mount points are kept in one column, sorted and separated by line
 * breaks; the primary mount point is the first of them in sorted order.
 */
@Embeddable
public class FileSystemProperties implements Serializable {
	static final long serialVersionUID = 1L;

	/**
	 * A mount point that holds a line break comes back from the getters as two.
	 */
	private static final String SEPARATOR = "\n";

	@Column
	private Integer blockSize;

	@Column
	private Long numBlocks;

	@Column
	private Long numAllocatedBlocks;

	/**
	 * All mount points joined, separators included, must fit in this length.
	 */
	@Column(length = 32672)
	private String mountPoints;

	public FileSystemProperties() {
	}

	public FileSystemProperties(Integer blockSize, Long numBlocks, Long numAllocatedBlocks, Set<String> mountPoints) {
		this.blockSize = blockSize;
		this.numBlocks = numBlocks;
		this.numAllocatedBlocks = numAllocatedBlocks;
		StringBuilder sb = new StringBuilder();
		// TreeSet sorts and drops duplicates; e.g. {"/mnt", "/"} is stored as "/\n/mnt".
		// mountPoints must not be null.
		for (String mountPoint : new TreeSet<String>(mountPoints)) {
			if (sb.length() > 0)
				sb.append(SEPARATOR);
			sb.append(mountPoint);
		}
		this.mountPoints = sb.toString();
	}

	public Integer getBlockSize() {
		return blockSize;
	}

	public Long getNumberOfBlocks() {
		return numBlocks;
	}

	public void setNumberOfBlocks(long numBlocks) {
		this.numBlocks = numBlocks;
	}

	public void setAllocatedBlocks(long numAllocatedBlocks) {
		this.numAllocatedBlocks = numAllocatedBlocks;
	}

	/**
	 * The mount points in sorted order.
	 */
	public List<String> getMountPointsList() {
		// Needed because "".split gives one empty token, not none; null covers a row without the
		// column.
		if (mountPoints == null || mountPoints.length() == 0)
			return new ArrayList<String>();
		return new ArrayList<String>(Arrays.asList(mountPoints.split(SEPARATOR)));
	}

	public Set<String> getMountPoints() {
		// A new set each call; changing it does not change the entity.
		return new TreeSet<String>(getMountPointsList());
	}

	/**
	 * The first mount point in sorted order, or "" if there is none.
	 */
	public String getPrimaryMountPoint() {
		List<String> list = getMountPointsList();
		return list.isEmpty() ? "" : list.get(0);
	}
}
