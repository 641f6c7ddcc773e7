/*
 * Serializes tagged objects through a static registry of prototypes, one for each getType() code.
 * write puts an int type tag before the subclass's pack output. read reads that tag back, clones
 * the matching registered prototype through getInstance(), and lets the clone unpack the body. The
 * same pair exists for RandomAccessFile. A subclass must therefore be registered before data of
 * its type can be read.
 */
package com.lx.lang;

import com.lx.util.Chain;
import com.lx.util.Node;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.RandomAccessFile;

public abstract class EObject {
	/**
	 * Each node's data is a prototype EObject; the registry keeps at most one entry per type code
	 * because register replaces a match instead of adding.
	 */
	private static final Chain registry = new Chain();
	
	//消息类型
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_NEWLINE = 1;
	public static final int TYPE_IMG = 2;
	public static final int TYPE_VEDIO = 3;
	
	public abstract int getType();
	public abstract EObject getInstance(); //clone
	
	public abstract void unpack(DataInputStream dis) throws Exception;
	public abstract void pack(DataOutputStream dos) throws Exception;
	public abstract void unpack(RandomAccessFile ra) throws Exception;
	public abstract void pack(RandomAccessFile ra) throws Exception;
	
	/**
	 * Returns -1 for null, 1 when a prototype with the same type was replaced in place, and 0 when
	 * a new node was added.
	 */
	public static final synchronized int register(EObject eo){
		if(eo == null)
			return -1;
		Node node = registry.getFirst();
		while(node != null){
			EObject tempEo = (EObject)node.data;
			if(tempEo.getType() == eo.getType()){
				node.data = eo;
				return 1;  //替换旧的注册
			}
			node = node.next;
		}
		registry.add(new Node(eo), false);
		return 0;
	}
	
	/**
	 * Removes the first node whose prototype has this type and returns 0, or -1 if none matched;
	 * next is read before the node is unlinked.
	 */
	public static final synchronized int logout(int type){
		Node node = registry.getFirst();
		while(node != null){
			Node next = node.next;
			EObject tempEo =(EObject)node.data;
			if(tempEo.getType() == type){
				node.removeFromBindChain();
				return 0;
			}
			node = next;
		}
		return -1;
	}
	
	/**
	 * Returns a new object from the matching prototype's getInstance(), or null for an
	 * unregistered type.
	 */
	public static final EObject getInstance(int type){
		Node node = registry.getFirst();
		while(node != null){
			Node next = node.next;
			EObject tempEo = (EObject)node.data;
			if(tempEo.getType() == type){
				return tempEo.getInstance();
			}
			node = next;
		}
		return null;
	}
	
	/**
	 * When the tag is unknown it returns null, and the body bytes stay unread in the stream.
	 */
	public static final EObject read(DataInputStream dis) throws Exception{
		int type = dis.readInt();
		EObject eo = getInstance(type);
		if(eo != null)
			eo.unpack(dis);
		return eo;
	}
	public static final EObject read(RandomAccessFile ra) throws Exception{
		int type = ra.readInt();
		EObject eo = getInstance(type);
		if(eo != null)
			eo.unpack(ra);
		return eo;
	}
	
	/**
	 * An empty string reads back as null, the counterpart of writeUTF below.
	 */
	public static String readUTF(DataInputStream dis) throws Exception{
		String str = dis.readUTF();
		if(str.equals("")){
			return null;
		}else
			return str;
	}
	/**
	 * writeShort(0) emits the same two-byte zero length that writeUTF("") would, so null and ""
	 * share one encoding and both read back as null.
	 */
	public static void writeUTF(DataOutputStream dos,String str) throws Exception{
		if(str == null)
			dos.writeShort(0);
		else
			dos.writeUTF(str);
	}
	public static String readUTF(RandomAccessFile ra) throws Exception{
		String str = ra.readUTF();
		if(str.equals("")){
			return null;
		}else
			return str;
	}
	public static void writeUTF(RandomAccessFile ra,String str) throws Exception{
		if(str == null)
			ra.writeShort(0);
		else
			ra.writeUTF(str);
	}
	
	public void write(DataOutputStream dos) throws Exception{
		dos.writeInt(getType());
		pack(dos);
	}
	public void writeEObject(RandomAccessFile ra) throws Exception{
		ra.writeInt(getType());
		pack(ra);
	}
	
	/**
	 * Serializes only the body into a new array, without the type tag that write adds.
	 */
	public byte[] pack() throws Exception{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		pack(dos);
		byte[] bs = baos.toByteArray();
		dos.close();
		baos.close();
		return bs;
	}
}
