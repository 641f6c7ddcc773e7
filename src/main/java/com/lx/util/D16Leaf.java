/*
 * Entry held in one D16Tree slot. lid is its slot index, 0–15, inside the owning node, not the
 * full id, and nextLeaf and lastLeaf continue the walk from the neighbouring slot.
 */
package com.lx.util;

public class D16Leaf {
	public int lid;
	public Object data;
	public D16Tree parent;

	public D16Leaf(int id, Object data, D16Tree parent) {
		lid = id;
		this.data = data;
		this.parent = parent;
	}
	
	public D16Leaf nextLeaf(){		//++
		if(parent == null) return null;
		return parent.nextLeaf(true, lid+1 );
	}
	
	public D16Leaf lastLeaf(){		//--
		if(parent == null) return null;
		return parent.lastLeaf(true, lid-1 );
	}
	
	public void removeFromTree(){
		if( parent != null && lid >= 0 ){
			// Clearing the slot through setData also decrements the leaf counts up the parent
			// chain.
			parent.setData(lid, null);
		}
	}
}
