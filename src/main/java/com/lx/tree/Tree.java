/*
 * Holds only a protected root TreeNode for subclasses to use.
 */
package com.lx.tree;

public class Tree {
	protected TreeNode root;
}
