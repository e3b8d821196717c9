/*
 * Computes a byte total and an object count for a planned file restore. run takes the
 * FileRestoreStats from the execution context, sets the spec's Windows flag from the recovery
 * point's OS and tokenizes the base path; calculateFileListSize then walks either the condensed
 * tree or the child tokens. Each selected path goes to estimateSize, which adds the inode size and
 * recurses through estimateDirSize into directories, so a selected directory counts its whole
 * subtree. The running totals are pushed to stats after every object, and metaDataErrors triggers
 * the closing warnings.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.fs.Directory;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.task.FileRestoreSpec;
import com.dalralin.backup.server.task.FileRestoreStats;
import com.dalralin.util.NonLocalizedByteSizeFormatter;
import com.dalralin.util.tree.Tree;
import com.dalralin.util.tree.TreeNode;

import java.util.ArrayList;
import java.util.List;

import mazz.i18n.annotation.I18NMessage;

/**
 * Walks the recovery point's filesystem under spec's base path and selection, summing inode
 * sizes and counting objects. Read failures are logged and the object is skipped, so the walk is
 * not aborted and the totals may come out low.
 */
public class EstimateFileRestoreSizeWorker extends BaseWorker {
	@I18NMessage(value="Calculating restore size")
	public static final String CALCULATING_RESTORE_SIZE = "Messages.Main.calculating-restore-size";
	
	@I18NMessage(value="Calculation complete")
	public static final String CALCULATION_COMPLETE = "Messages.Main.calculation-complete";
	
	@I18NMessage(value = "Failed to read filesystem for directory {0}")
	public static final String FAILED_TO_READ_FILESYSTEM_FOR_DIRECTORY = "Messages.Main.failed-to-read-filesystem-for-directory";
	
	@I18NMessage(value = "Failed to read filesystem for object {0}")
	public static final String FAILED_TO_READ_FILESYSTEM_FOR_OBJECT = "Messages.Main.failed-to-read-filesystem-for-object";
	
	@I18NMessage(value="Estimating restore size, {0} objects processed ({1})")
	public static final String ESTIMATING_RESTORE_SIZE = "Messages.Main.estimating-restore-size";
	
	@I18NMessage(value = "Estimated {0} to restore ({1} objects)")
	public static final String ESTIMATED_BYTES_TO_RESTORE = "Errors.Main.estimated-bytes-to-restore";
	
	@I18NMessage(value = "Errors encountered during calculations")
	public static final String ERRORS_ENCOUNTERED_DURING_CALCULATIONS = "Errors.Main.errors-encountered-during-calculations";
	
	@I18NMessage(value = "Estimated size and object count may not be accurate")
	public static final String ESTIMATED_SIZE_AND_COUNT_MAY_NOT_BE_ACCURATE = "Errors.Main.estimated-size-and-object-count-may-not-be-accurate";
	
	/**
	 * Counts every inode opened, directories included. Both totals are boxed Longs, updated by
	 * unboxing on each addition.
	 */
	protected Long objectsProcessed = 0L;
	protected FileRestoreSpec spec;
	protected FileRestoreStats stats;
	protected Long estimatedRestoreSize = 0L;
	protected RecoveryPoint recoveryPoint;
	/**
	 * Set by any failed read in estimateSize; it is never reset, so one failure marks the whole
	 * estimate.
	 */
	protected Boolean metaDataErrors = false;
	/**
	 * Set by run; estimateSize prefixes every path with it, so run must come before any walk.
	 */
	private List<String> effectiveBaseComponents;
	
	/**
	 * Leaves spec and recoveryPoint null; run dereferences both, so they must be set before it is
	 * called.
	 */
	public EstimateFileRestoreSizeWorker(TaskExecutionContext ctx) {
		super(ctx);
	}
	
	public EstimateFileRestoreSizeWorker(TaskExecutionContext ctx, final FileRestoreSpec spec,final RecoveryPoint recoveryPoint){
		this(ctx);
		this.spec = spec;
		this.recoveryPoint = recoveryPoint;
	}
	
	public Long getObjectsProcessed() {
		return objectsProcessed;
	}
	
	public Long getEstimatedRestoreSize() {
		return estimatedRestoreSize;
	}

	@Override
	public void run() throws AgentWorkerException, InterruptedException {
		// Without stats the worker stops here, before any path is walked.
		stats = (FileRestoreStats)ctx.getContextData("fileRestoreStats");
		if (stats == null) {
			throw new IllegalStateException("No FileRestoreStats in execution context");
		}
		List<String> childTokens= spec.getChildTokens();
		// Starts empty, so the selected paths are taken relative to the base path.
		List<String> parentComps = new ArrayList<String>();
		// This runs before the agent is reached and tells its OS; the paths walked are those of the
		// recovery point's own OS.
		spec.setWindows(recoveryPoint.getOsType() == RecoveryPoint.OSType.WINDOWS);
		effectiveBaseComponents = RecoveryPoint.tokenizePath(spec.getBasePath());
		calculateFileListSize(childTokens,parentComps);
		
	}
	
	
	protected void calculateFileListSize(List<String> list,List<String> parentComps) throws AgentWorkerException, InterruptedException {
		info(CALCULATING_RESTORE_SIZE);
		setRunningStatus(CALCULATING_RESTORE_SIZE);
		// As in the restore, a condensed selection is used when present; the child tokens are then
		// unset.
		if (spec.getCondensedFilePaths() != null) {
			estimateTreeSize(spec.getCondensedFilePaths(), parentComps);
		} else {
			// Each top-level token is estimated on its own; a token listed twice is counted twice.
			for (String component: list) {
				List<String> tmp = new ArrayList<String>(parentComps);
				tmp.add(component);
				estimateSize(tmp);
			}
		}
		
		info(CALCULATION_COMPLETE);
		// The size is shown as a friendly byte string and the count as the second parameter.
		info(ESTIMATED_BYTES_TO_RESTORE, NonLocalizedByteSizeFormatter.getFriendlyString(estimatedRestoreSize), objectsProcessed);
		if (metaDataErrors) {
			warn(ERRORS_ENCOUNTERED_DURING_CALCULATIONS);
			warn(ESTIMATED_SIZE_AND_COUNT_MAY_NOT_BE_ACCURATE);
		}
	}
	/**
	 * Walks the condensed selection as AgentRestoreFilesWorker.sendFileTree does: the root carries
	 * no value, a tree without children stands for its whole directory, and a tree with children
	 * only leads to the subtrees and nodes selected beneath it.
	 */
	private void estimateTreeSize(final Tree<String> tree, final List<String> parentComps) throws InterruptedException {
		final List<String> comps = new ArrayList<String>(parentComps);
		// The root has a null value and adds no component, so its children sit directly under
		// parentComps.
		if (tree.getValue() != null) {
			comps.add(tree.getValue());
			// A named tree with no children selects its whole directory, which estimateSize walks
			// recursively.
			if (tree.getChildCount().intValue() == 0) {
				estimateSize(comps);
				return;
			}
		}
		for (final Tree<String> subTree : tree.getChildTrees()) {
			estimateTreeSize(subTree, comps);
		}
		// Nodes are passed to estimateSize as well, so a node that is a directory is still walked
		// in full.
		for (final TreeNode<String> node : tree.getNodes()) {
			final List<String> nodeComps = new ArrayList<String>(comps);
			nodeComps.add(node.getValue());
			estimateSize(nodeComps);
		}
	}

	private void estimateSize(final List<String> relativeComps) throws InterruptedException {
		checkInterrupt();
		// Example: base ["C:","Users"] with relative ["a","b.txt"] opens
		// ["C:","Users","a","b.txt"].
		List<String> absoluteComps = new ArrayList<String>(effectiveBaseComponents);
		absoluteComps.addAll(relativeComps);
		Inode inode = null;
		try {
			inode = recoveryPoint.openFSInode(absoluteComps);
		} catch (MetaDataException e) {
			assureAlertErrorWithException(e, ERRORS_ENCOUNTERED_DURING_CALCULATIONS, FAILED_TO_READ_FILESYSTEM_FOR_OBJECT, convertToOsPath(absoluteComps,spec.isWindows(),false));
			metaDataErrors = true;
			return;
		}
		// A null inode is treated like a read failure: it is reported, flagged and skipped.
		if (inode == null) {
			assureAlertError(ERRORS_ENCOUNTERED_DURING_CALCULATIONS, FAILED_TO_READ_FILESYSTEM_FOR_OBJECT, convertToOsPath(absoluteComps,spec.isWindows(),false));
			metaDataErrors = true;
			return;
		}
		
		// The directory's own inode size is added before its entries, so a directory adds its size
		// and one object.
		estimatedRestoreSize+=inode.getSize();
		objectsProcessed++;
		stats.setEstimate(estimatedRestoreSize, objectsProcessed);
		setVerboseRunningStatus(ESTIMATING_RESTORE_SIZE, objectsProcessed, NonLocalizedByteSizeFormatter.getFriendlyString(estimatedRestoreSize));
		
		// file type bits of the mode: directory
		if ((inode.getMode() & 0xf000) == 0x4000) {
			Directory dir = null;
			try {
				// Only a MetaDataException is caught; the cast relies on a directory mode yielding
				// a Directory object.
				dir = (Directory) recoveryPoint.openFSObject(absoluteComps);
			} catch (MetaDataException e) {
				assureAlertErrorWithException(e, ERRORS_ENCOUNTERED_DURING_CALCULATIONS, FAILED_TO_READ_FILESYSTEM_FOR_DIRECTORY, convertToOsPath(absoluteComps,spec.isWindows(),false));
				metaDataErrors = true;
				return;
			}
			// Relative components are passed on, because estimateSize adds the base path again for
			// each entry.
			estimateDirSize(relativeComps,inode,dir);
		}
	}

	/**
	 * Directory entries "." and ".." are skipped; without this the walk would revisit the same
	 * directory and never terminate. The inode parameter is not read.
	 */
	private void estimateDirSize(final List<String> relativeComps,final Inode inode,final Directory dir) throws InterruptedException {
		checkInterrupt();
		// Only the entry names are used; each child is reopened by path in estimateSize.
		for (String k : dir.getInodePtrMap().keySet()) {
			if (k.equals(".") || k.equals("..")) {
				continue;
			}
			List<String> tmp = new ArrayList<String>();
			tmp.addAll(relativeComps);
			tmp.add(k);
			estimateSize(tmp);
		
		}
	}
	
	/**
	 * Windows joins with backslashes and ignores relative; other systems join with slashes and add
	 * a leading slash unless relative. Examples: Windows ["C:","a"] gives "C:\a", otherwise
	 * ["usr","bin"] gives "/usr/bin", or "usr/bin" when relative. An empty list gives "" on
	 * Windows and "/" otherwise.
	 */
	protected static String convertToOsPath(final List<String> components,final boolean isWindows,boolean relative) {
		StringBuilder s = new StringBuilder();
		boolean first=true;
		if (isWindows) {
			for (String c: components) {
				if (first) {
					first=false;
					s.append(c);
				} else {
					s.append("\\");
					s.append(c);
				}
				
			}	
		} else {
			if (!relative) {
				s.append("/");
			}
			for (String c: components) {
				if (first) {
					first=false;
					s.append(c);
				} else {
					s.append("/");
					s.append(c);
				}
				
			}
		}
		return s.toString();
	}
	
}
