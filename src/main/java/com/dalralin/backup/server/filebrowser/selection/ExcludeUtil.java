package com.dalralin.backup.server.filebrowser.selection;

import com.dalralin.backup.server.facade.FileExclusion;
import com.dalralin.util.tree.Tree;
import com.dalralin.util.tree.TreeNode;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Turns the files and directories checked in a selection model into backup exclusions.
 */
public class ExcludeUtil {

	/**
	 * One exclusion per fully selected node, recursive for a directory; nothing below it is
	 * looked at. Partly selected directories are walked into. The path joins the tokens from the
	 * root with "\" for Windows agents and "/" otherwise; a root-based path starts with the empty
	 * token, so it comes out as "/a/b".
	 */
	public static ArrayList<FileExclusion> compileSelectedExclusions(FileBrowserSelectionModel model, boolean isWindows) {
		ArrayList<FileExclusion> exclusions = new ArrayList<FileExclusion>();
		// One path list serves the whole walk; each step adds its token and removes it before the
		// next sibling.
		compile(model, new LinkedList<String>(), isWindows ? "\\" : "/", exclusions);
		return exclusions;
	}

	private static void compile(Tree<FileBrowserSelection> tree, LinkedList<String> path, String separator,
			List<FileExclusion> exclusions) {
		for (Tree<FileBrowserSelection> child : tree.getChildTrees()) {
			path.addLast(child.getValue().getName());
			// One recursive exclusion covers the whole directory, so none is made for anything
			// inside it.
			if (child.getValue().getState() == TriState.FULL) {
				exclusions.add(new FileExclusion(join(path, separator), true, false));
			} else if (child.getValue().getState() == TriState.PARTIAL) {
				compile(child, path, separator, exclusions);
			}
			// Removed whatever the state, so the next sibling starts from the parent's path.
			path.removeLast();
		}
		// Files only; a file counts just when it is FULL, and its exclusion is not recursive.
		for (TreeNode<FileBrowserSelection> node : tree.getNodes()) {
			if (node.getValue().getState() == TriState.FULL) {
				path.addLast(node.getValue().getName());
				exclusions.add(new FileExclusion(join(path, separator), false, false));
				path.removeLast();
			}
		}
	}

	/**
	 * The root token alone ("") stands for the root directory itself.
	 */
	private static String join(List<String> tokens, String separator) {
		// e.g. ["", "home", "a"] with "/" gives "/home/a"; ["C:", "x"] with "\" gives "C:\x"; [""]
		// gives "".
		String path = StringUtils.join(tokens, separator);
		return path.length() == 0 ? separator : path;
	}
}
