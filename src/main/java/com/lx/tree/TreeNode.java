package com.lx.tree;

import com.lx.util.Chain;
import com.lx.util.Node;

/**
 * 树状节点，每个节点关联一串孩子链节点(TreeNode)和一个 data数据。
 */
public class TreeNode extends Node {
	TreeNode parent = null;
	Chain children = new Chain();
	
	public TreeNode(){
	}
	
	public TreeNode( Object data ){
		this.data = data;
	}
	
	/**
	 * 设置子节点的数据。
	 * @param data
	 */
	public void setData( Object data ){
		this.data = data;
	}
	
	/**
	 * 读取子节点的数据。
	 * @return 返回子节点的数据。
	 */
	public Object getData(){
		return data;
	}

	/**
	 * 取出节点的父节点。
	 * @return 返回当前子节点的父节点。
	 */
	public TreeNode getParent() {
		return parent;
	}

	/**
	 * 读取孩子节点的个数。
	 * @return 返回子节点下的孩子节点个数。
	 */
	public int getChildCount() {
		return children.getCount();
	}
	
	/**
	 * 往本节点添加孩子节点。添加成功后，child节点的父节点就为本节点。
	 * @param child	 孩子节点。(由于这是TreeNode类方法，所以child只能为TreeNode或其子类对象)
	 * @param fromFirst 是否添加在孩子链表头。如果false，那就添加在孩子链的末尾。
	 * @return 返回子节点添加结果（成功、失败）。
	 */
	public boolean addChild( TreeNode child, boolean fromFirst ){
		boolean rs = children.add(child, fromFirst);
		// The parent is set only when the chain accepted the child; a null child returns false.
		if( rs ) child.parent = this;
		return rs;
	}
	
	/**
	 * 向本节点的孩子链中插入一个孩子节点。
	 * @param child 孩子节点。(由于这是TreeNode类方法，所以child只能为TreeNode或其子类对象)
	 * @param pos	插入的孩子链的位置。如果pos大于等于子链节点个数，则添加到链尾；如果小于等于0，则添加到链首；
	 * @return 返回插入是否成功。
	 */
	public boolean insertChild(TreeNode child, int pos ){
		// Out-of-range positions are clamped to the head or the tail, so this never fails on pos.
		int n = children.getCount();
		if(pos >= n){
			return addChild( child, false);
		}
		if(pos <= 0){
			return addChild( child, true );
		}
		// The child goes before the node now at pos, so it ends up at index pos. For example, pos
		// 2 in four children moves the old index 2 to 3.
		Node temp = children.getAt(pos);
		boolean rs = children.insert(child, temp, false);
		if( rs ) child.parent = this;
		return rs;
	}
	
	/**
	 * 取出孩子节点。
	 * @param pos 孩子节点在孩子链表中的位置。如果大于等于链长或小于0，则返回null。
	 * @return 返回下标为pos里的孩子节点。
	 */
	public TreeNode getChildAt(int pos){
		// Null when pos is out of range.
		return (TreeNode)children.getAt(pos);
	}
	
	/**
	 * 移除节点。把移除的节点从孩子链中去除。
	 * @param pos 孩子节点在孩子链表中的位置。
	 * @return  返回去除的节点。如果节点为空，则可能是pos非法了。
	 */
	public TreeNode removeChildAt( int pos ){
		return (TreeNode)children.removeAt(pos);
	}

	/**
	 * 把孩子链里的所有孩子节点移除。
	 */
	public void removeChildAll() {
		children.removeAll();
	}
	
	/**
	 * 克隆一个具有相同孩子节点结构的节点。孩子节点逐个克隆，各节点的数据与原节点指向同一对象。
	 * @return 返回克隆后的节点对象。
	 */
	public Object clone() {
		TreeNode temp = new TreeNode( data );
		// The copy keeps the original's parent but is not added to that parent's children.
		temp.parent = parent;
		int n = children.getCount();
		for( int i=0; i<n; i++ ){
			TreeNode child = ((TreeNode)children.getAt(i));
			child = (TreeNode)child.clone();
			// addChild makes the copy the parent of each cloned child, replacing the parent copied
			// inside that child's clone.
			temp.addChild( child, false );
		}
		return temp;
	}
}
