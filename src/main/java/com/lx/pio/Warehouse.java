/*
 * Bounded queue of PackData kept in a Chain. push and pop both run under the object lock, and push
 * refuses with ERROR_STOREHOUSE_FULL once maxSize entries are held (100 by default).
 */
package com.lx.pio;

import com.lx.util.Chain;
import com.lx.util.Node;

/**
 * 先进先出的包容器，有容量限制，线程安全。
 */
public class Warehouse {
	Chain store = new Chain();
	int maxSize = 100;

	public synchronized int push(PackData packData){
		if(store.getCount() >= maxSize)
			return Route.ERROR_STOREHOUSE_FULL;
		store.add(new Node(packData), false);
		return Route.OK;
	}

	/**
	 * Null when empty.
	 */
	public synchronized PackData pop(){
		Node node = store.removeFrom(true);
		return node == null ? null : (PackData)node.data;
	}

	public boolean isFull(){
		return store.getCount() >= maxSize;
	}

	public boolean isEmpty(){
		return store.getCount() == 0;
	}

	public void setMaxSize(int max){
		maxSize = max;
	}

	/**
	 * Drops every entry the sortor reports as sorted.
	 */
	public synchronized void sortOut(Sortor sortor){
		Node next;
		for(Node node = store.getFirst(); node != null; node = next){
			// next is saved before the node may be unlinked, so removing the node does not cut the
			// walk short.
			next = node.next;
			if(sortor.isSorted((PackData)node.data))
				node.removeFromBindChain();
		}
	}
}
