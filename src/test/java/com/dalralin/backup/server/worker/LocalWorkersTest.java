/*
 * Tests EstimateFileRestoreSizeWorker against a small file tree held in maps. MapRecoveryPoint
 * serves inodes and directories by joined path, and RecordingEstimateWorker captures alert and
 * warning keys in lists. fileSystem() rebuilds the same tree before each test and puts a
 * FileRestoreStats into the task context. Each test can then check both the worker's own totals
 * and the figures written to that object. One test selects children of the base path by name; the
 * other uses a condensed selection tree.
 */
package com.dalralin.backup.server.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.fs.Directory;
import com.dalralin.backup.server.fs.FsObject;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePtr;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskExecutionContextData;
import com.dalralin.backup.server.task.FileRestoreSpec;
import com.dalralin.backup.server.task.FileRestoreStats;
import com.dalralin.util.LocalizedException;
import com.dalralin.util.tree.SerializableTree;
import com.dalralin.util.tree.TreeNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * Rules of the workers that run without an agent.
 */
public class LocalWorkersTest {
	/**
	 * A recovery point whose file system is held in maps, keyed by the path joined with "/".
	 */
	static class MapRecoveryPoint extends RecoveryPoint {
		/**
		 * Every added path gets an inode here; only directories also get an entry in dirs.
		 */
		final Map<String, Inode> inodes = new HashMap<String, Inode>();
		final Map<String, Directory> dirs = new HashMap<String, Directory>();
		private long nextInode = 1;

		/**
		 * A parent must be added as a directory before its children, or the parent lookup below
		 * returns null and put throws. Each directory starts with "." and ".." entries, and every
		 * entry takes the next inode number.
		 */
		void add(String path, final int mode, final long size) {
			inodes.put(path, new Inode() {
				public long getSize() { return size; }
				public int getMode() { return mode; }
				public long getUserId() { return 0; }
				public long getGroupId() { return 0; }
				public long getAccessTime() { return 0; }
				public long getModifyTime() { return 0; }
				public long getChangedTime() { return 0; }
			});
			if (mode == 0x41ed) {
				Directory dir = new Directory(new HashMap<String, InodePtr>());
				dir.getInodePtrMap().put(".", new InodePtr(nextInode++));
				dir.getInodePtrMap().put("..", new InodePtr(nextInode++));
				dirs.put(path, dir);
			}
			int slash = path.lastIndexOf('/');
			// slash > 0 skips top-level paths such as "home", which have no parent to list them.
			if (slash > 0) {
				dirs.get(path.substring(0, slash)).getInodePtrMap().put(path.substring(slash + 1), new InodePtr(nextInode++));
			}
		}

		@Override
		public Inode openFSInode(List<String> fsPath) throws MetaDataException {
			return inodes.get(join(fsPath));
		}

		@Override
		public FsObject openFSObject(List<String> fsPath) throws MetaDataException {
			// Only directories are in dirs, so a file path or a missing one returns null here.
			return dirs.get(join(fsPath));
		}

		/**
		 * Joins without a leading slash, matching the keys add() stores: ["home", "a"] becomes
		 * "home/a".
		 */
		private static String join(List<String> comps) {
			StringBuilder s = new StringBuilder();
			for (String c : comps) {
				s.append(s.length() == 0 ? "" : "/").append(c);
			}
			return s.toString();
		}
	}

	/**
	 * Keeps the alerts and log lines in memory instead of the database.
	 */
	static class RecordingEstimateWorker extends EstimateFileRestoreSizeWorker {
		final List<String> alerts = new ArrayList<String>();
		final List<String> warnings = new ArrayList<String>();

		RecordingEstimateWorker(TaskExecutionContext ctx, FileRestoreSpec spec, RecoveryPoint rp) {
			super(ctx, spec, rp);
		}

		@Override
		public void info(String msgKey, Serializable... varArgs) {
		}

		@Override
		public void warn(String msgKey, Serializable... varArgs) {
			warnings.add(msgKey);
		}

		@Override
		public void assureAlertError(String alertKey, String messageKey, Serializable... args) {
			// Records the message key and the first argument only, so each call must pass at least
			// one argument.
			alerts.add(messageKey + " " + args[0]);
		}

		@Override
		public void assureAlertErrorWithException(LocalizedException e, String alertKey, String messageKey, Serializable... args) {
			alerts.add(messageKey + " " + args[0]);
		}
	}

	private static final int DIR = 0x41ed;
	private static final int FILE = 0x81a4;

	private MapRecoveryPoint rp;
	private TaskExecutionContext ctx;
	private FileRestoreStats stats;
	private FileRestoreSpec spec;

	@Before
	public void fileSystem() {
		rp = new MapRecoveryPoint();
		rp.add("home", DIR, 10);
		rp.add("home/a", DIR, 20);
		rp.add("home/a/x", FILE, 100);
		rp.add("home/a/y", FILE, 200);
		rp.add("home/b", DIR, 30);
		rp.add("home/b/z", FILE, 400);
		rp.add("home/c", FILE, 50);

		ctx = new TaskExecutionContext();
		ctx.setData(new HashMap<String, TaskExecutionContextData>());
		// The assertions on stats show the worker writes its totals into this same registered
		// object.
		stats = new FileRestoreStats(null);
		ctx.addContextData("fileRestoreStats", stats);
		spec = new FileRestoreSpec();
		spec.setBasePath("/home");
	}

	@Test
	public void estimateOfSelectedNamesCountsWholeDirectoriesAndAlertsOnMissingOnes() throws Exception {
		spec.setChildTokens(Arrays.asList("a", "c", "missing"));
		rp.setOsType(RecoveryPoint.OSType.WINDOWS);
		RecordingEstimateWorker w = new RecordingEstimateWorker(ctx, spec, rp);
		w.run();

		// a (20) with x and y, and c; "." and ".." are not walked
		assertEquals(Long.valueOf(370L), w.getEstimatedRestoreSize());
		// Four objects: a, x, y and c. The base directory home is not counted.
		assertEquals(Long.valueOf(4L), w.getObjectsProcessed());
		assertEquals(Long.valueOf(370L), stats.getEstimatedRestoreSize());
		assertEquals(Long.valueOf(4L), stats.getEstimatedObjectCount());
		// the path is written for the recovery point's OS, which is known before the agent is
		assertEquals(Arrays.asList(EstimateFileRestoreSizeWorker.FAILED_TO_READ_FILESYSTEM_FOR_OBJECT + " home\\missing"), w.alerts);
		// The missing name still lets the other names be counted, and the run ends with this
		// warning.
		assertTrue(w.warnings.contains(EstimateFileRestoreSizeWorker.ERRORS_ENCOUNTERED_DURING_CALCULATIONS));
	}

	@Test
	public void estimateOfCondensedSelectionWalksItAsTheRestoreDoes() throws Exception {
		// root (no value) -> tree "a" holding only node "x"; leaf tree "b"; node "c"
		SerializableTree<String> root = new SerializableTree<String>();
		// A tree with a value names a directory. Its nodes select single objects inside it, while
		// a tree with no nodes, like b, selects the whole directory: 100 + 30 + 400 + 50 = 580.
		SerializableTree<String> a = new SerializableTree<String>("a");
		a.getNodes().add(node("x"));
		root.getChildTrees().add(a);
		root.getChildTrees().add(new SerializableTree<String>("b"));
		root.getNodes().add(node("c"));
		spec.setCondensedFilePaths(root);
		RecordingEstimateWorker w = new RecordingEstimateWorker(ctx, spec, rp);
		w.run();

		// x; b (30) with z; c. The directory a itself is not restored as an object.
		assertEquals(Long.valueOf(580L), w.getEstimatedRestoreSize());
		assertEquals(Long.valueOf(4L), w.getObjectsProcessed());
		assertTrue(w.alerts.isEmpty());
		assertTrue(w.warnings.isEmpty());
	}

	/**
	 * isTree() false makes this a leaf naming one object.
	 */
	private static TreeNode<String> node(final String value) {
		return new TreeNode<String>() {
			public String getValue() { return value; }
			public boolean isTree() { return false; }
		};
	}
}
