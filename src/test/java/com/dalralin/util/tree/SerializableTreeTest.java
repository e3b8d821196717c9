package com.dalralin.util.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SerializableTreeTest {
	@Test
	public void childCountCountsChildTreesAndLeafNodes() {
		SerializableTree<String> root = new SerializableTree<String>();
		SerializableTree<String> dir = new SerializableTree<String>("home");
		assertEquals(0, root.getChildCount().intValue());
		assertTrue(dir.isTree());

		root.getChildTrees().add(dir);
		root.getNodes().add(new SerializableTree<String>("file"));
		dir.getChildTrees().add(new SerializableTree<String>("user"));

		assertEquals(2, root.getChildCount().intValue());
		assertEquals(1, dir.getChildCount().intValue());
	}
}
