/*
 * Maps nonnegative long ids to objects in a 16-way trie: a node uses the low four bits as a slot
 * and hands id >> 4 to the child at that slot, storing the leaf itself once what remains is 0. For
 * id 37, 37 & 15 = 5 and 37 >> 4 = 2, so the leaf sits at child[5].leafs[2]. Each node's count of
 * non-null leaves in its subtree is kept in step up to the root. The leaf walks visit a node's own
 * leaves before its children in slot order, which is not numeric order: ids 32 and 17 are met as
 * 32, then 17.
 */
package com.lx.util;

public class LongD16Tree {
			
			int lid;

			LongD16Leaf[] leafs;

			LongD16Tree[] child;// 16个子叶的总树

			LongD16Tree parent;

			int count = 0;
			
			/**
			 * Raised by any setData whose id is at least its value, even one storing null, and
			 * lowered only by removeAllLeaf; in a child it is in that child's shifted ids.
			 */
			long maxId = -1;

			public LongD16Tree(int id, LongD16Tree parent) {
							lid = id;
							this.parent = parent;

							leafs = new LongD16Leaf[BUFFER_SIZE];
							child = new LongD16Tree[BUFFER_SIZE];
			}

			public int getCount() {
							return count;
			}
			
			public long getMaxId() {
							return maxId;
			}
			
			public synchronized LongD16Leaf getLeaf(long id) {
							if (id < 0) return null;

							int index = (int) (id & (BUFFER_SIZE - 1));
							long childIndex = id >> 4;

							if (childIndex == 0) {
											return leafs[index];
							} else {
											if (child[index] == null) return null;
											return child[index].getLeaf(childIndex);
							}
			}
			
			public LongD16Leaf firstLeaf(){
				// step 1
				for(int i=0;i<BUFFER_SIZE;i++){
					if(leafs[i]!=null)return leafs[i]; 
				}
				// step 2
				for(int i=0;i<BUFFER_SIZE;i++){
					if(child[i]!=null){
						LongD16Leaf tempLeaf = child[i].firstLeaf();
						if(tempLeaf!=null)return tempLeaf;
					}
				}
				// step3
				return null;
			}
			
			/**
			 * From a leaf, scans the remaining own slots, then every child subtree; from a child,
			 * scans the later child slots; failing both, asks the parent to continue after this
			 * node's slot.
			 */
			public LongD16Leaf nextLeaf(boolean fromLeaf,int off){
				LongD16Leaf tempLeaf;
				
				//in leafs
				if(fromLeaf){
					for(int i=off;i<BUFFER_SIZE;i++){
						if(leafs[i]!=null)return leafs[i];
					}
					
					for(int i=0;i<BUFFER_SIZE;i++){
						if(child[i]!=null){
							tempLeaf = child[i].firstLeaf();
							if(tempLeaf!=null)return tempLeaf;
						}
					}
				}
				else{
				//in child	
					for(int i=off;i<BUFFER_SIZE;i++){
						if(child[i]!=null){
							tempLeaf = child[i].firstLeaf();
							if(tempLeaf!=null)return tempLeaf;
						}
					}
				}
				
				//parent
				if(parent==null)return null;
				return parent.nextLeaf(false,lid+1);
			}
			
			public LongD16Leaf endLeaf(){
				LongD16Leaf tempLeaf;
				for(int i=BUFFER_SIZE-1;i>=0;i--){
					if(child[i]!=null){
						tempLeaf = child[i].endLeaf();
						if(tempLeaf!=null)return tempLeaf;
					}
				}
				
				for(int i=BUFFER_SIZE-1;i>=0;i--){
					if(leafs[i]!=null)return leafs[i];
				}
				
				return null;
			}
			
			/**
			 * Mirror of nextLeaf: from a leaf only earlier own slots, since a node's children
			 * follow its leaves in walk order; from a child, earlier child subtrees, then all own
			 * leaves, then the parent.
			 */
			public LongD16Leaf lastLeaf(boolean fromLeaf,int off){
				LongD16Leaf tempLeaf;

				// in leafs
				if (fromLeaf) {
					for (int i = off; i >= 0; i--) {
						if (leafs[i] != null) return leafs[i];
					}
				} else {
					// in child
					for (int i = off; i >= 0; i--) {
						if (child[i] != null) {
							tempLeaf = child[i].endLeaf();
							if (tempLeaf != null) return tempLeaf;
						}
					}

					for (int i = BUFFER_SIZE - 1; i >= 0; i--) {
						if (leafs[i] != null) return leafs[i];
					}
				}
				// parent
				if (parent == null) return null;
				return parent.lastLeaf(false,lid-1);
			}

			public synchronized Object getData(long id) {
							LongD16Leaf dpl = getLeaf(id);
							return dpl == null ? null : dpl.data;
			}

			public synchronized void setData(long id, Object data) {
							if (id < 0) return;

							int index = (int) (id & (BUFFER_SIZE - 1));
							long childIndex = id >> 4;

							if (childIndex == 0) {
											if (leafs[index] == null && data != null) {
															addOneLeaf();
											} else if (leafs[index] != null && data == null) {
															removeOneLeaf();
											}

											if (data == null) {
															leafs[index] = null;
											} else {
															// Replacing data creates a new leaf object and
															// leaves count unchanged, so a leaf fetched earlier
															// keeps the old data.
															leafs[index] = new LongD16Leaf(index, data, this);
											}
							} else {
											if (child[index] == null) {
															// Child nodes are created on demand and are not
															// removed when emptied.
															child[index] = new LongD16Tree(index, this);
											}
											child[index].setData(childIndex, data);
							}
							
							if(id>=maxId) maxId = id;
			}

			void addOneLeaf() {
							count += 1;
							if (parent != null) parent.addOneLeaf();
			}

			void removeOneLeaf() {
							count -= 1;
							if (parent != null) parent.removeOneLeaf();
			}

			void removeLeafFromChild(int n) {
							count -= n;
							if (count < 0) count = 0;
							if (parent != null) parent.removeLeafFromChild(n);
			}

			public void removeAllLeaf() {
							int n = count;
							leafs = new LongD16Leaf[BUFFER_SIZE];
							child = new LongD16Tree[BUFFER_SIZE];
							count = 0;
							maxId = -1;
							if (parent != null) parent.removeLeafFromChild(n);
			}

			/**
			 * The mask BUFFER_SIZE - 1 and the hard-coded shift by 4 both assume 16.
			 */
			final public static int BUFFER_SIZE = 16;
}
