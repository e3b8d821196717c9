/*
 * Tests FileBrowserSelectionModel, a tree of tri-state selections, together with ExcludeUtil.
 * Every test gets a fresh copy of one fixed tree built by the field initializers. Directories are
 * child models added with dir, and files are Leaf nodes that report they are not trees. Path
 * lookups start at the unnamed top model and go through the "" node that stands for "/". The tests
 * cover state lookup, tokenizing, node lookup, prune, empty and turning fully selected entries
 * into exclusions.
 */
package com.dalralin.backup.server.filebrowser.selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.facade.FileExclusion;
import com.dalralin.util.tree.TreeNode;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class FileBrowserSelectionModelTest {

	/**
	 * A file entry with a fixed selection. Because isTree is false, a lookup that tries to go
	 * below it throws.
	 */
	static class Leaf implements TreeNode<FileBrowserSelection> {
		private static final long serialVersionUID = 1L;
		private final FileBrowserSelection value;

		Leaf(String name, TriState state) {
			value = new FileBrowserSelection(name, state);
		}

		public FileBrowserSelection getValue() {
			return value;
		}

		public boolean isTree() {
			return false;
		}
	}

	/**
	 * Creates a child model with the given name and state and appends it to the parent's child
	 * trees. It returns the child so calls can be nested.
	 */
	private static FileBrowserSelectionModel dir(FileBrowserSelectionModel parent, String name, TriState state) {
		FileBrowserSelectionModel dir = new FileBrowserSelectionModel();
		dir.setValue(new FileBrowserSelection(name, state));
		parent.getChildTrees().add(dir);
		return dir;
	}

	/** "/" partial: "/etc" full; "/home" partial with "user" full, "tmp" unchecked, file "notes.txt" full. */
	private final FileBrowserSelectionModel model = new FileBrowserSelectionModel();
	private final FileBrowserSelectionModel root = dir(model, "", TriState.PARTIAL);
	private final FileBrowserSelectionModel home = dir(root, "home", TriState.PARTIAL);
	private final FileBrowserSelectionModel user = dir(home, "user", TriState.FULL);
	{
		dir(root, "etc", TriState.FULL);
		dir(home, "tmp", TriState.NONE);
		dir(user, "docs", TriState.FULL);
		home.getNodes().add(new Leaf("notes.txt", TriState.FULL));
	}

	@Test
	public void checkedStates() {
		assertEquals(TriState.PARTIAL, model.getCheckedState("/home"));
		// Paths below a FULL node are FULL even without nodes of their own; letter.txt has none
		// below docs. A path that matches nothing, such as /var, is NONE.
		assertEquals(TriState.FULL, model.getCheckedState("/home/user/docs/letter.txt"));
		assertEquals(TriState.FULL, model.getCheckedState("/etc/passwd"));
		assertEquals(TriState.FULL, model.getCheckedState("/home/notes.txt"));
		assertEquals(TriState.NONE, model.getCheckedState("/var"));
		// An unchecked directory ends the walk; "user" is a checked sibling of "tmp".
		assertEquals(TriState.NONE, model.getCheckedState("/home/tmp/user"));
		try {
			model.getCheckedState("/home/notes.txt/x");
			fail("a file has no entries");
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void pathsNodesAndPruning() {
		// Both "/" and "\" split the path, and empty pieces are dropped except the leading "" from
		// a leading slash. A drive name such as "C:" stays as the first token.
		assertEquals(Arrays.asList("", "a", "b"), FileBrowserSelectionModel.tokenizePath("/a//b/"));
		assertEquals(Arrays.asList("C:", "a", "b"), FileBrowserSelectionModel.tokenizePath("C:\\a\\\\b"));
		assertSame(user, model.getNodeForPath("/home/user"));
		assertSame(model, model.getNodeForPath(""));

		// docs is removed because user is already FULL. home still counts 3 children: user, the
		// unchecked tmp and the notes.txt leaf.
		model.prune();
		assertEquals(Integer.valueOf(0), user.getChildCount());
		assertEquals(Integer.valueOf(3), home.getChildCount());
		model.empty();
		assertEquals(TriState.NONE, model.getCheckedState("/etc"));
	}

	@Test
	public void fullySelectedEntriesBecomeExclusions() {
		// Only the highest FULL entries become exclusions, so docs adds nothing beyond /home/user.
		// The file notes.txt gets false in the second argument where the directories get true.
		// With true passed to compileSelectedExclusions, the pieces are joined with backslashes,
		// giving C:\Windows.
		assertEquals(new HashSet<FileExclusion>(Arrays.asList(new FileExclusion("/etc", true, false),
				new FileExclusion("/home/user", true, false), new FileExclusion("/home/notes.txt", false, false))),
				new HashSet<FileExclusion>(ExcludeUtil.compileSelectedExclusions(model, false)));

		FileBrowserSelectionModel windows = new FileBrowserSelectionModel();
		dir(dir(windows, "C:", TriState.PARTIAL), "Windows", TriState.FULL);
		assertEquals(Arrays.asList(new FileExclusion("C:\\Windows", true, false)), ExcludeUtil.compileSelectedExclusions(windows, true));
	}
}
