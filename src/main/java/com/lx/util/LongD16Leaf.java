/*
 * Holds one object at slot lid of its parent LongD16Tree node, lid being 0 to 15 within that node
 * rather than the full id; neighbour lookups and removal delegate to that node, starting one slot
 * after or before.
 */
package com.lx.util;

public class LongD16Leaf {
			
			public int lid;// 叶子ID

			public Object data;// 叶子中存储的数据

			public LongD16Tree parent;// 叶子所属的树节点

			public LongD16Leaf(int id, Object data, LongD16Tree parent) {
							this.lid = id;
							this.data = data;
							this.parent = parent;
			}
			
			public LongD16Leaf nextLeaf(){
				if(parent==null)return null;
				return parent.nextLeaf(true,lid+1);
			}
			
			public LongD16Leaf lastLeaf(){
				if(parent==null)return null;
				return parent.lastLeaf(true,lid-1);
			}
			
			public void removeFromTree(){
				if(parent!=null && lid>=0) parent.setData(this.lid, null);
			}
}
