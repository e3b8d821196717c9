package com.dalralin.backup.server.fs.fakefs;

import com.dalralin.backup.server.fs.Directory;
import com.dalralin.backup.server.fs.FileSystem;
import com.dalralin.backup.server.fs.FsObject;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePtr;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A synthetic root for the paths of a recovery point that no device's mount point owns: the
 * directories leading to the mount points. For mount points "C:" and "D:" the root lists C: and
 * D:; for "/boot" and "/mnt/data" it lists boot and mnt, and mnt lists data. Every node is an empty
 * directory (mode 040755, size 0, owner 0) with all times set to the recovery point's creation.
 */
public class FakeFileSystem implements FileSystem {
	/**
	 * Octal: 040755 = 0x41ED, the directory type 0x4000 plus rwxr-xr-x.
	 */
	private static final int DIRECTORY_MODE = 040755;

	/**
	 * Number 0 is always the root; every other directory is numbered as it is added.
	 */
	private static final InodePtr ROOT = new InodePtr(0);

	/** The entries of every directory, by the directory's pointer. */
	private final Map<InodePtr, Map<String, InodePtr>> nodes = new HashMap<InodePtr, Map<String, InodePtr>>();
	private final Inode inode;
	/**
	 * Starts empty, so nothing is hidden until a set is given.
	 */
	private Set<String> entriesToCleanFromRoot = new HashSet<String>();

	public FakeFileSystem(Collection<List<String>> mountPoints, Date createdOn) {
		// Whole seconds; e.g. 1500 ms after the epoch becomes 1.
		final long time = createdOn.getTime() / 1000;
		// One inode shared by every directory, since all have the same attributes.
		inode = new Inode() {
			@Override
			public long getSize() {
				return 0;
			}

			@Override
			public int getMode() {
				return DIRECTORY_MODE;
			}

			@Override
			public long getUserId() {
				return 0;
			}

			@Override
			public long getGroupId() {
				return 0;
			}

			@Override
			public long getAccessTime() {
				return time;
			}

			@Override
			public long getModifyTime() {
				return time;
			}

			@Override
			public long getChangedTime() {
				return time;
			}
		};
		nodes.put(ROOT, new HashMap<String, InodePtr>());
		// An empty token list adds nothing, and the root alone stands for it.
		for (List<String> mountPoint : mountPoints) {
			InodePtr node = ROOT;
			for (String name : mountPoint) {
				// Shared prefixes reuse the existing node, so "/mnt/a" and "/mnt/b" share one mnt.
				InodePtr child = nodes.get(node).get(name);
				if (child == null) {
					// Numbers come from the map's size before the put, so they run 1, 2, 3 and
					// never collide; e.g. "/boot" then "/mnt/data" gives boot=1, mnt=2, data=3.
					child = new InodePtr(nodes.size());
					nodes.get(node).put(name, child);
					nodes.put(child, new HashMap<String, InodePtr>());
				}
				node = child;
			}
		}
	}

	@Override
	public InodePtr getInodeByPathTokens(List<String> pathTokens) {
		InodePtr current = ROOT;
		for (String name : pathTokens) {
			// A token missing from the current directory ends the walk with null; an empty list
			// returns the root.
			current = nodes.get(current).get(name);
			if (current == null)
				return null;
		}
		return current;
	}

	@Override
	public Inode getInode(InodePtr inodePtr) {
		// Any known pointer gets the shared inode; an unknown one gets null.
		return nodes.containsKey(inodePtr) ? inode : null;
	}

	/**
	 * A fresh copy of the directory's entries each time; the root leaves out the entries to clean.
	 */
	@Override
	public FsObject getObjectUsingCache(InodePtr inodePtr, Inode inode) {
		if (!nodes.containsKey(inodePtr))
			return null;
		// Copied so the root's removals, or a caller's changes, never reach the tree.
		final Map<String, InodePtr> entries = new HashMap<String, InodePtr>(nodes.get(inodePtr));
		if (inodePtr.equals(ROOT))
			entries.keySet().removeAll(entriesToCleanFromRoot);
		return new Directory(entries);
	}

	@Override
	public void setEntriesToCleanFromRoot(Set<String> entries) {
		// Keeps the caller's set, not a copy, and it must not be null: the root's listing calls
		// removeAll on it.
		entriesToCleanFromRoot = entries;
	}

	@Override
	public void close() {
	}
}
