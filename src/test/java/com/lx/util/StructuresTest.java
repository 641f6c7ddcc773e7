/*
 * Tests the linked and tree structures: Chain with its two ends and count, D16Tree and LongD16Tree
 * keyed by int and long ids, and TreeNode child insertion and cloning.
 */
package com.lx.util;

import com.lx.tree.TreeNode;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class StructuresTest {
	static String walk(Chain c) {
		StringBuilder sb = new StringBuilder();
		// Walks forward by next and backward by last. A broken back link makes the two strings
		// differ.
		for (Node n = c.getFirst(); n != null; n = n.next) sb.append(n.data);
		StringBuilder back = new StringBuilder();
		for (Node n = c.getEnd(); n != null; n = n.last) back.insert(0, n.data);
		assertEquals(sb.toString(), back.toString());
		return sb.toString();
	}

	@Test
	void chainKeepsEndsAndCount() {
		Chain c = new Chain();
		Node b = new Node("b"), a = new Node("a"), d = new Node("d");
		// Traced: b → a b (true adds at the front) → a b d. Then c goes after b, 0 before a and e
		// after d, giving 0abcde.
		c.add(b, false);
		c.add(a, true);
		c.add(d, false);
		c.insert(new Node("c"), b, true);
		c.insert(new Node("0"), a, false);
		c.insert(new Node("e"), d, true);
		assertEquals("0abcde", walk(c));
		assertEquals(6, c.getCount());
		b.removeFromBindChain();
		// A second removal of the same node changes nothing.
		b.removeFromBindChain();
		assertEquals("0acde", walk(c));
		// removeFrom(true) takes the first node and removeFrom(false) the last.
		assertEquals("0", c.removeFrom(true).data);
		assertEquals("e", c.removeFrom(false).data);
		c.remove(a);
		c.remove(c.getEnd());
		assertEquals("c", walk(c));
		assertEquals(1, c.getCount());
		assertSame(c.getFirst(), c.getEnd());
		// Removing the only node clears both ends and the count.
		c.removeAt(0);
		assertNull(c.getFirst());
		assertNull(c.getEnd());
		assertEquals(0, c.getCount());
	}

	@Test
	void d16TreesFindAndWalkEveryId() {
		// The ids sit on both sides of powers of 16 (15/16, 255/256) and run up to 1 << 30.
		int[] ids = {0, 5, 15, 16, 37, 255, 256, 4099, 70000, 1 << 30};
		D16Tree t = new D16Tree(0, null);
		for (int id : ids) t.setData(id, "v" + id);
		assertEquals(ids.length, t.getCount());
		Set<Object> walked = new HashSet<>();
		for (D16Leaf l = t.firstLeaf(); l != null; l = l.nextLeaf()) walked.add(l.data);
		for (int id : ids) {
			assertEquals("v" + id, t.getData(id));
			assertTrue(walked.contains("v" + id));
		}
		assertEquals(ids.length, walked.size());
		assertNull(t.getData(38));
		// Storing null removes an entry, just as removeFromTree does, so the count drops by 2.
		t.setData(37, null);
		t.getLeaf(70000).removeFromTree();
		assertEquals(ids.length - 2, t.getCount());

		// The long ids include values beyond int range, up to Long.MAX_VALUE.
		long[] longIds = {1, 17, 300, 1L << 33, (1L << 40) + 5, Long.MAX_VALUE};
		LongD16Tree lt = new LongD16Tree(0, null);
		for (long id : longIds) lt.setData(id, id);
		int n = 0;
		for (LongD16Leaf l = lt.firstLeaf(); l != null; l = l.nextLeaf()) n++;
		assertEquals(longIds.length, n);
		for (long id : longIds) assertEquals(id, lt.getData(id));
		assertNull(lt.getData(1L << 34));
		lt.setData(1L << 33, null);
		assertEquals(longIds.length - 1, lt.getCount());
		lt.removeAllLeaf();
		assertEquals(0, lt.getCount());
		assertNull(lt.firstLeaf());
	}

	@Test
	void treeNodeInsertsAndClones() {
		TreeNode root = new TreeNode("r");
		root.addChild(new TreeNode("b"), false);
		// Out-of-range indexes clamp: -3 goes to the front and 99 to the end. Traced: b → a b → a
		// b z, then m at 2 gives a b m z.
		root.insertChild(new TreeNode("a"), -3);
		root.insertChild(new TreeNode("z"), 99);
		root.insertChild(new TreeNode("m"), 2);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < root.getChildCount(); i++) sb.append(root.getChildAt(i).getData());
		assertEquals("abmz", sb.toString());
		root.getChildAt(1).addChild(new TreeNode("b1"), false);

		// The clone is deep: children are copied, their parents point into the copy, and a later
		// change to root leaves the copy alone.
		TreeNode copy = (TreeNode) root.clone();
		assertEquals(4, copy.getChildCount());
		TreeNode b = copy.getChildAt(1);
		assertNotSame(root.getChildAt(1), b);
		assertSame(copy, b.getParent());
		assertEquals("b1", b.getChildAt(0).getData());
		assertSame(b, b.getChildAt(0).getParent());
		root.removeChildAt(0);
		assertEquals(4, copy.getChildCount());
	}
}
