package com.dalralin.util.tree;

import java.util.Set;

/**
 * A tree node with children: child trees, and leaf nodes.
 */
public interface Tree<T> extends TreeNode<T> {
	/**
	 * Only the child trees; leaf nodes are kept apart in getNodes.
	 */
	Set<Tree<T>> getChildTrees();

	void setChildTrees(Set<Tree<T>> childTrees);

	Set<TreeNode<T>> getNodes();

	void setNodes(Set<TreeNode<T>> nodes);

	/** The number of direct children, child trees and leaf nodes together; 0 for an empty tree. */
	Integer getChildCount();
}
