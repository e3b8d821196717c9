/*
 * A serializable Tree that keeps child trees and leaf nodes in two hash sets, so a child equal to
 * one already present is not added twice. The getters return the live sets and the setters keep
 * the given set itself, so changes made through either are seen by the tree.
 */
package com.dalralin.util.tree;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A tree whose children are kept in sets. Subclasses use the child sets directly.
 */
public class SerializableTree<T> implements Tree<T>, Serializable {
	private static final long serialVersionUID = 1L;

	protected T value;
	protected Set<Tree<T>> childTrees = new HashSet<Tree<T>>();
	protected Set<TreeNode<T>> nodes = new HashSet<TreeNode<T>>();

	public SerializableTree() {
	}

	public SerializableTree(T value) {
		this.value = value;
	}

	@Override
	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

	@Override
	public boolean isTree() {
		return true;
	}

	@Override
	public Set<Tree<T>> getChildTrees() {
		return childTrees;
	}

	@Override
	public void setChildTrees(Set<Tree<T>> childTrees) {
		this.childTrees = childTrees;
	}

	@Override
	public Set<TreeNode<T>> getNodes() {
		return nodes;
	}

	@Override
	public void setNodes(Set<TreeNode<T>> nodes) {
		this.nodes = nodes;
	}

	@Override
	public Integer getChildCount() {
		// Counts direct children only; for example, 2 child trees and 3 leaves give 5. Both sets
		// must be non-null.
		return childTrees.size() + nodes.size();
	}
}
