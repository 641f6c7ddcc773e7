/*
 * Sparse map from non-negative int ids to data, stored as a tree of 16-slot nodes. At each node
 * the low four bits of the id pick a slot. The remaining bits, id >> 4, decide the rest: 0 means
 * this node's own leaf, otherwise the child tree in that slot continues with the shifted id. count
 * in each node totals the leaves below it, kept current by walking up the parent links on every
 * add and remove. Traversal visits a node's leaves in slot order before its children, and nextLeaf
 * and lastLeaf climb through parent to cross between nodes.
 */
package com.lx.util;

public class D16Tree {
	int lid;
	D16Leaf[] leafs;
	D16Tree[] child;
	D16Tree parent;
	int count = 0;
	int maxId = -1;
	public final static int BUFFER_SIZE = 16;
	
	public D16Tree(int id, D16Tree parent){	
		this.lid = id;
		this.parent = parent;
		leafs = new D16Leaf[BUFFER_SIZE];
		child = new D16Tree[BUFFER_SIZE];
	}
	
	public int getCount(){
		return count;
	}
	
	public int getMaxId(){
		return maxId;
	}
	
	public synchronized D16Leaf getLeaf(int id){
		if(id < 0) return null;
		// For id 37, index is 5 and childIndex is 2, so the lookup goes to child[5] and returns
		// its leafs[2]. Id 5 stays here as leafs[5].
		int index = id & 15;
		int childIndex = id >> 4;

		if(childIndex == 0){
			return leafs[index];
		}
		else{
			if(child[index] == null) return null;
			return child[index].getLeaf(childIndex);
		}
	}
	
	public D16Leaf firstLeaf(){		//begin ++
		for(int i=0; i<BUFFER_SIZE; i++){
			if(leafs[i] != null) return leafs[i];
		}
		for(int i=0; i<BUFFER_SIZE; i++){
			if(child[i] != null){
				D16Leaf tempLeaf = child[i].firstLeaf();
				if(tempLeaf != null) return tempLeaf;
			}
		}
		return null;
	}
	
	/**
	 * fromLeaf is true when a leaf calls: later leaf slots from off are scanned first, then every
	 * child. It is false when a child node calls: only children from off are scanned, because this
	 * node's leaves come before all its children.
	 */
	public D16Leaf nextLeaf(boolean fromLeaf, int off ){		//++
		if(fromLeaf){
			for(int i=off; i<BUFFER_SIZE; i++){
				if(leafs[i] != null) return leafs[i];
			}
			for(int i=0; i<BUFFER_SIZE; i++){
				if(child[i] != null){
					D16Leaf tempLeaf = child[i].firstLeaf();
					if(tempLeaf != null) return tempLeaf;
				}
			}
		}
		else{
			for(int i=off; i<BUFFER_SIZE; i++){
				if(child[i] != null){
					D16Leaf tempLeaf = child[i].firstLeaf();
					if(tempLeaf != null) return tempLeaf;
				}
			}
		}
		// Nothing is left here, so the walk resumes in the parent at the child slot after this
		// one.
		if(parent == null) return null;
		return parent.nextLeaf(false, lid+1 );
	}
	
	public D16Leaf endLeaf(){		//--
		for(int i=BUFFER_SIZE-1; i>=0; i--){
			if(child[i] != null){
				D16Leaf tempLeaf = child[i].endLeaf();
				if(tempLeaf != null) return tempLeaf;
			}
		}
		for(int i=BUFFER_SIZE-1; i>=0; i--){
			if(leafs[i] != null) return leafs[i];
		}
		return null;
	}
	
	/**
	 * Reverse of nextLeaf. From a leaf, only earlier leaf slots are scanned, since children follow
	 * the leaves. From a child, earlier children are searched from their last leaf, then all of
	 * this node's leaves.
	 */
	public D16Leaf lastLeaf(boolean fromLeaf, int off ){		//--
		if(fromLeaf){
			for(int i=off; i>=0; i--){
				if(leafs[i] != null) return leafs[i];
			}
		}
		else{
			for(int i=off; i>=0; i--){
				if(child[i] != null){
					D16Leaf tempLeaf = child[i].endLeaf();
					if(tempLeaf != null) return tempLeaf;
				}
			}
			for(int i=BUFFER_SIZE-1; i>=0; i--){
				if(leafs[i] != null) return leafs[i];
			}
		}
		if(parent == null) return null;
		return parent.lastLeaf(false, lid-1 );
	}
	
	public synchronized Object getData(int id){
		D16Leaf dpl = getLeaf(id);
		return dpl == null ? null : dpl.data;
	}
	
	public synchronized void setData(int id, Object data){	//必须在同步范围内使用
		if(id < 0) return;
		int index = id & 15;
		int childIndex = id >> 4;

		if(childIndex == 0){
			// count changes only when a slot goes from empty to filled or back, so overwriting an
			// existing leaf leaves the totals alone. Each new leaf gets its slot index as lid.
			if(leafs[index] == null && data != null){
				addOneLeaf();
			}
			else if(leafs[index] != null && data == null){
				removeOneLeaf();
			}
			if(data == null) leafs[index] = null;
			else leafs[index] = new D16Leaf(index, data, this);
		}
		else{
			if(child[index] == null){
				// Child nodes are created on demand and stay in place when they become empty.
				child[index] = new D16Tree(index, this);
			}
			child[index].setData(childIndex, data);
		}
		// maxId only grows, even when data is null; in a child node it holds the shifted id that
		// node received.
		if(id >= maxId) maxId = id;
	}
	
	void addOneLeaf(){
		count++;
		if(parent != null) parent.addOneLeaf();
	}
	
	void removeOneLeaf(){
		count--;
		if(parent != null) parent.removeOneLeaf();
	}
	
	/**
	 * Clamped at 0, so subtracting more than the count cannot make it negative.
	 */
	void removeLeafFromChild(int n ){
		count -= n;
		if( count < 0 ) count = 0;
		if(parent != null) parent.removeLeafFromChild( n );
	}
	
	
	/**
	 * Replaces both slot arrays and subtracts this node's former leaf total from every ancestor;
	 * the node itself stays attached to its parent.
	 */
	public void removeAllLeaf(){
		int n = count;
		leafs = new D16Leaf[BUFFER_SIZE];
		child = new D16Tree[BUFFER_SIZE];
		count = 0;
		maxId = -1;
		if(parent != null){
			parent.removeLeafFromChild( n );
		}
	}
}
