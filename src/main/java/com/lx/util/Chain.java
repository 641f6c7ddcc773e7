/*
 * Doubly linked list of Node objects, joined through each node's last and next fields. Every
 * method keeps first, end and count in step, and every public method is synchronized on the chain.
 * Each node records the chain that holds it in bindChain: add and insert set it, and remove works
 * on that recorded chain, passing head and tail removals to removeFrom. Positions start at 0, and
 * getAt walks from the head one step per position.
 */
package com.lx.util;

/**
 * 链表
 */
public class Chain {
	int count;		//子节点个数
	Node first;		//子节点链头
	Node end;	//子节点链尾
	
	public Chain(){
		
	}
	
	/**
	 * 取出链中节点的个数。
	 * @return 返回链的节点数。
	 */
	public synchronized int getCount(){
		return count;
	}
	
	/**
	 * 添加一个节点到链里。
	 * @param node	节点
	 * @param toFirst 是否添加到链中所有节点之前，如果false，就添加到链尾。
	 * @return 返回添加是否成功。
	 */
	public synchronized boolean add(Node node, boolean toFirst ) {
		if(node == null) return false;
		if(toFirst){
			if(first != null ) first.last = node;
			node.next = first;
			node.last = null;
			first = node;
			count++;
			// When the chain was empty the new node is both head and tail: count goes from 0 to 1,
			// so end is set as well.
			if(count == 1) end = node;
		}
		else{
			if(end != null) end.next = node;
			node.last = end;
			node.next = null;
			end = node;
			count++;
			if(count == 1) first = node;
		}
		// Recording the owner lets remove find this chain from the node alone.
		node.bindChain = this;
		return true;
	}
	
	/**
	 * 往一个节点的前或后添加一个新的节点。
	 * @param newNode 新的节点。
	 * @param des 已有的某个节点。isFollow为true的时候就添加到该节点的后面，若为false就是前面。
	 * @param isFollow 是否放到后面。
	 * @return 返回插入是否成功。
	 */
	public synchronized boolean insert(Node newNode, Node des, boolean isFollow){
		if(newNode != null && des != null){
			if(isFollow){
				// The node after des, if any, now points back to newNode; end moves only when des
				// was the tail.
				if(des.next != null) des.next.last = newNode;
				newNode.next = des.next;
				des.next = newNode;
				newNode.last = des;
				count++;
				if(end == des) end = newNode;
			}
			else{
				if(des.last != null) des.last.next = newNode;
				newNode.last = des.last;
				des.last = newNode;
				newNode.next = des;
				count++;
				// Inserting before the head makes newNode the new head.
				if(first == des) first = newNode;
			}
			newNode.bindChain = this;
			return true;
		}
		return false;
	}
	
	/**
	 * 读取第一个节点。
	 * @return 返回第一个节点。
	 */
	public synchronized Node getFirst(){
		return first;
	}
	
	/**
	 * 读取最后一个节点。
	 * @return 返回最后一个节点。
	 */
	public synchronized Node getEnd(){
		return end;
	}
	
	/**
	 * 从链里取出指定位置的节点。
	 * @param pos 位置，从 0开始。
	 * @return 返回指定节点，如果pos非法，则返回空。
	 */
	public synchronized Node getAt(int pos){
		Node temp = first;
		// A position out of range, including any position on an empty chain, returns null. For
		// example, pos 2 follows next twice from first.
		if(pos >= 0 && pos < count){
			for(int i=0; i<pos; i++){
				temp = temp.next;
			}
			return temp;
		}
		return null;
	}
	
	/**
	 * 从链表中移除一个节点。移除的节点从链表中去除，且该节点的上下节点重新建立关系。
	 * @param pos 移除节点在链表中的位置
	 * @return 返回移除节点，如果返回节点为空，则可能是pos非法。
	 */
	public synchronized Node removeAt(int pos){
		Node temp = getAt(pos);
		if(temp != null) remove(temp);
		return temp;
	}
	
	/**
	 * 从链表中移除一个节点。移除的节点从链表中去除，且该结点的上下节点重新建立关系。
	 * @param node 移除节点对象
	 * @return 返回移除是否成功。
	 */
	public synchronized  boolean remove(Node node){
		// Removal uses the node's own bindChain, so the node is unlinked from whichever chain
		// holds it. A node with no bindChain returns false.
		Chain bindChain = node == null ? null : node.bindChain;
		if(node != null && bindChain != null){
			node.bindChain = null;
			if(bindChain.first == node) {
				bindChain.removeFrom(true);
				return true;
			}
			if(bindChain.end == node) {
				bindChain.removeFrom(false);
				return true;
			}
			// A middle node has neighbours on both sides, so only the count and the two links
			// change.
			bindChain.count--;
			if(node.last != null) node.last.next = node.next;
			if(node.next != null) node.next.last = node.last;
			node.bindChain = null;
			node.last = null;
			node.next = null;
			return true;
		}
		return false;
	}
	
	/**
	 * 从链表的某端移除一个节点。移除的节点从链表中去除，且该结点的上下节点重新建立关系。
	 * @param isFromFirst 是否从链头开始移。如果 false，那就是从链尾开始移。
	 * @return 返回被移除的节点。如果为null，那肯能是链表为空了。
	 */
	public  synchronized Node removeFrom(boolean isFromFirst){
		if(count <= 0) return null;
		
		Node rs = null;
		if(isFromFirst){
			rs = first;
			Node next = rs.next;
			// A node linked to itself is logged and treated as the only node, so first becomes
			// null and the walk does not loop.
			if(next == rs) { 
				Log.println("--------- chain first == next");
				next = null;
			}
			first = next;
			if(first != null) first.last = null;
			count--;
			if(count <= 0) end = null;
		}
		else{
			rs = end;
			Node last = rs.last;
			if(last == rs) {
				Log.println("--------- chain end == last");
				last = null;
			}
			end = last;
			if(end != null) end.next = null;
			count--;
			if(count <= 0) first = null;
		}

		// The removed node is fully detached, so it can be added to a chain again.
		if(rs != null){
			rs.bindChain = null;
			rs.last = null;
			rs.next = null;
		}
		return rs;
	}
	
	/**
	 * 移除一切节点。
	 */
	public synchronized void removeAll(){
		// Only the chain's head, tail and count are cleared; the nodes keep their own last, next
		// and bindChain values.
		count = 0;
		end = null;
		first = null;
	}
}
