/*
 * Byte channel that Route reads and writes through. Subclasses supply the streams, the buffer
 * sizes and the real shutdown in closeProcess. A pipe server stores its chain node through
 * markPos, and close uses that node to unlink the pipe after shutting it down.
 */
package com.lx.pio;

import com.lx.util.Node;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 数据管道，Route经由它收发字节。
 */
public abstract class Pipe {
	Node markPos;//管道服务器保存的管道列表中的结点
	boolean pipeClosed = false;

	public abstract InputStream getInputStream();
	public abstract OutputStream getOutputStream();
	public abstract DataInputStream getDataInputStream();
	public abstract DataOutputStream getDataOutputStream();
	public abstract int getRecBufferSize() throws Exception;
	public abstract void setRecBufferSize(int size) throws Exception;
	public abstract int getSendBufferSize() throws Exception;
	public abstract void setSendBufferSize(int size) throws Exception;
	protected abstract void closeProcess();
	public abstract boolean readAvailaEnable();

	public void markPos(Node n){
		markPos = n;
	}

	public boolean isClosed(){
		return pipeClosed;
	}

	/**
	 * Only the first call closes the pipe and unlinks it from the pipe server's chain.
	 */
	public void close(){
		// The check and the set share one lock, so of two concurrent closers only one goes on to
		// closeProcess and the unlink.
		synchronized(this){
			if(pipeClosed) return;
			pipeClosed = true;
		}
		closeProcess();
		Node n = markPos;
		if(n != null) n.removeFromBindChain();
	}
}
