/*
 * Doubly linked entry. bindChain records the owning Chain so the node can remove itself without
 * the caller holding that chain.
 */
package com.lx.util;

/**
 * 链表节点，由Chain链接。
 */
public class Node {
	public Object data;
	public Node next;
	public Node last;
	Chain bindChain;	//所在的链，不在链中时为null

	public Node(){
	}

	public Node(Object data){
		this.data = data;
	}

	/**
	 * 从所在的链中移除本节点，不在链中时什么也不做。
	 */
	public void removeFromBindChain(){
		Chain chain = bindChain;
		if(chain != null) chain.remove(this);
	}
}
