package com.dalralin.util.tree;

import java.io.Serializable;

/**
 * A node of a tree holding a value: a leaf, or a Tree with children of its own.
 */
public interface TreeNode<T> extends Serializable {
	/**
	 * May be null, as for a tree made without a value.
	 */
	T getValue();

	/** True when the node is a Tree and may have children. */
	boolean isTree();
}
