package com.dalralin.backup.server.filebrowser.selection;

import com.dalralin.util.tree.SerializableTree;
import com.dalralin.util.tree.Tree;
import com.dalralin.util.tree.TreeNode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Selection state as a tree keyed by path token. Directories are child trees and files are leaf
 * nodes, each carrying a TriState.
 */
public class FileBrowserSelectionModel extends SerializableTree<FileBrowserSelection> {
	static final long serialVersionUID = 1L;

	/**
	 * Walks one token per level and prefers a matching child tree over a leaf of the same name.
	 * Returns null when a token is not found. A file followed by more tokens throws
	 * IllegalArgumentException.
	 */
	protected TreeNode<FileBrowserSelection> findNodeByPathTokens(Tree<FileBrowserSelection> selectedDirectoriesTree, List<String> pathTokens) {
		if (pathTokens.size() == 0) {
			return selectedDirectoriesTree;
		}
		
		LinkedList<String> pathTokensRemaining = new LinkedList<String>(pathTokens);
		String pathToFind = pathTokensRemaining.pop();
		
		//Search for a child tree with the path string we're searching for.
		if (selectedDirectoriesTree.getChildTrees().size() > 0) {
			for (Tree<FileBrowserSelection> tree : selectedDirectoriesTree.getChildTrees()) {
				if (tree.getValue().getName().equals(pathToFind)) {
					return findNodeByPathTokens(tree, pathTokensRemaining);
				}
			}			
		}
		
		//Search for a leaf node with the path string we're searching for.
		if (selectedDirectoriesTree.getNodes().size() > 0) {
			for (TreeNode<FileBrowserSelection> node : selectedDirectoriesTree.getNodes()) {
				if (node.getValue().getName().equals(pathToFind)) {
					//If we're looking for a path that's a subdirectory of a file, we need to abort search
					if (pathTokensRemaining.size() > 0) {
						throw new IllegalArgumentException("'" + pathToFind + "' is not a directory");
					}
					return node;
				}
			}
		}
		
		return null;
	}
	
	protected Boolean containsToken(String token) {
		if (this.childTrees.size() > 0) {
			for (Tree<FileBrowserSelection> tree : this.childTrees) {
				if (tree.getValue().getName().equals(token)) {
					return true;
				}
			}			
		}
		if (this.nodes.size() > 0) {
			for (TreeNode<FileBrowserSelection> node : this.nodes) {
				if (node.getValue().getName().equals(token)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public TreeNode<FileBrowserSelection> getNode(String token) {
		if (this.childTrees.size() > 0) {
			for (Tree<FileBrowserSelection> tree : this.childTrees) {
				if (tree.getValue().getName().equals(token)) {
					return tree;
				}
			}			
		}
		if (this.nodes.size() > 0) {
			for (TreeNode<FileBrowserSelection> node : this.nodes) {
				if (node.getValue().getName().equals(token)) {
					return node;
				}
			}
		}
		return null;
	}
	
	/**
	 * Tries to find the node that represents the specified directory.
	 * 
	 * @param path does not need to be terminated with a trailing "/"
	 * @return The node that represents the directory, or null
	 */
	public TreeNode<FileBrowserSelection> getNodeForPath(String path) {
		// The empty path is the root itself. It is handled here because tokenizePath turns it into
		// [""].
		if (path.equals("")) {
			return this;
		}
		return findNodeByPathTokens(this, tokenizePath(path));
	}
	
	public void empty() {
		// Both collections are cleared in place, so existing references to them see the change.
		this.nodes.removeAll(this.nodes);
		this.childTrees.removeAll(this.childTrees);
	}
	
	public void prune() {
		prune(this);
	}
	
	/**
	 * A fully selected directory needs no children, since its state covers everything below it.
	 * Partial or unset trees are descended into.
	 */
	protected void prune(Tree<FileBrowserSelection> tree) {
		if (tree.getValue() != null && tree.getValue().getState() == TriState.FULL) {
			tree.setChildTrees(new HashSet<Tree<FileBrowserSelection>>());
			tree.setNodes(new HashSet<TreeNode<FileBrowserSelection>>());
		}
		else {
			for (Tree<FileBrowserSelection> child : tree.getChildTrees()) {
				prune(child);
			}
		}
	}
	
	public TriState getCheckedState(String path) {
		return getCheckedState(new LinkedList<String>(tokenizePath(path)));
	}
	
	public TriState getCheckedState(List<String> pathTokens) {
		FileBrowserSelectionModel pathNode = this;
		LinkedList<String> pathTokensRemaining = new LinkedList<String>(pathTokens);
		
		// FULL on any ancestor decides the answer for everything below it. PARTIAL continues
		// downward, and a missing token means NONE.
		while (pathTokensRemaining.size() > 0) {
			String candidate = pathTokensRemaining.pop();
			if (pathNode.containsToken(candidate)) {
				TreeNode<FileBrowserSelection> node = pathNode.getNode(candidate);
				//If the node is not a tree, there's no point going any deeper
				if (!node.isTree()) {
					if (pathTokensRemaining.size() > 0) {
						throw new IllegalArgumentException("'" + candidate + "' is not a directory");
					}
				}

				TriState state = node.getValue().getState();
				if (state == TriState.FULL) {
					return TriState.FULL;
				}
				else if (state == TriState.PARTIAL) {
					if (pathTokensRemaining.size() == 0) {
						return TriState.PARTIAL;
					}
					else {
						// This cast assumes child trees are FileBrowserSelectionModel instances. A
						// PARTIAL leaf that still has tokens left throws above, before reaching
						// this line.
						pathNode = (FileBrowserSelectionModel) node;
					}
				}
				else {
					return TriState.NONE;
				}
			}
			else {
				return TriState.NONE;
			}
		}
		// Reached only for an empty token list.
		return TriState.NONE;
	}
	
	public static List<String> tokenizePath(String path) {
		List<String> pathTokens = null;
		//Root-based paths split on "/", all others on "\"
		if (path.startsWith("/") || path.isEmpty()) {
			pathTokens = new LinkedList<String>(Arrays.asList(path.split("/")));
			if (pathTokens == null) {
				pathTokens = new LinkedList<String>();
			}
		}
		else {
			//String.split() uses regexes, so each \ needs to be escaped twice
			pathTokens = new LinkedList<String>(Arrays.asList(path.split("\\\\")));
		}
		
		//Remove empty tokens
		for (int i = 0; i < pathTokens.size(); i++) {
			// Stepping i back after each removal keeps adjacent empty tokens, as in "a//b", from
			// being skipped.
			if (pathTokens.get(i).equals("")) {
				pathTokens.remove(i);
				i--;
			}
		}
		
		//If the path is based at root, add an empty token back
		if (path.startsWith("/") || path.isEmpty()) {
			// The leading "" token represents the root. Lookups therefore begin with a child named
			// "" for root-based paths.
			pathTokens.add(0, "");
		}
		
		return pathTokens;
	}
}
