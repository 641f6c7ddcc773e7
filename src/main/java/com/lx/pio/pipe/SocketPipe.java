/*
 * SocketPipe is a Pipe over one TCP socket. It turns off Nagle buffering at creation, passes
 * buffer sizes through to the socket, and creates its data streams lazily and caches them.
 * closeProcess closes the socket and then the streams and drops every reference, after which the
 * getters return null and the size getters return 0.
 */
package com.lx.pio.pipe;

import com.lx.pio.Pipe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SocketPipe extends Pipe {
	protected Socket socket;
	DataInputStream dis;
	DataOutputStream dos;
	boolean readAvailable =false; 

	public SocketPipe( Socket s, boolean availaEnable) {
		socket = s;
		readAvailable = availaEnable;
	  	try{
		  	// A failure here is ignored; the pipe is still built.
		  	socket.setTcpNoDelay(true);
	  	}catch(Exception exp) {
	  	}
	}

	public Socket getSocket() {
		return socket;
	}
	public int getRecBufferSize( ) throws Exception{
		// After closeProcess the socket is null, so this returns 0.
		if (socket!=null) return socket.getReceiveBufferSize();
		else return 0;
	}

	public void setRecBufferSize(int size)throws Exception{
		if (socket!=null) socket.setReceiveBufferSize(size);
	}

	public int getSendBufferSize() throws Exception{
		if (socket!=null) return socket.getSendBufferSize();
		else return 0;
	}

	public void setSendBufferSize(int size)throws Exception{
		if (socket!=null) socket.setSendBufferSize(size);
	}

	public InputStream getInputStream() {
		try {
			return socket.getInputStream();
		} catch (Exception exp) {
			// Any failure returns null, so callers must check the result.
			return null;
		}
	}

	public OutputStream getOutputStream() {
		try {
			return socket.getOutputStream();
		} catch (Exception exp) {
			return null;
		}
	}

	public DataInputStream getDataInputStream() {
		try {
			// Cached, so repeated calls share one DataInputStream. After closeProcess, dis and
			// socket are both null, the NPE is caught, and the method returns null.
			if ( dis == null ) dis = new DataInputStream(socket.getInputStream());		
			return dis;
		} catch (Exception exp) {
			return null;
		}
	}

	public DataOutputStream getDataOutputStream() {
		try {
			if ( dos == null ) dos = new DataOutputStream(socket.getOutputStream());	
			return dos;
		} catch (Exception exp) {
			return null;
		}
	}

	protected void closeProcess(){
		try{
			// The socket is closed first. Closing a Socket also closes its streams, so the later
			// closes act on closed streams, and their exceptions are ignored.
			if (socket!=null && !socket.isClosed()) socket.close();
		}catch(Exception exp){
		}
		
		try{
			if (dis!=null) dis.close();
		}catch(Exception exp1){
		}

		try{
			if (dos!=null) dos.close();
		}catch(Exception exp1){
		}
		
		// Clearing the fields lets the getters above report a closed pipe with null or 0.
		socket = null;
		dis=null;
		dos=null;
	}
	
	/**
	 * Returns the flag given to the constructor; SocketPipeServer always passes true.
	 */
	public boolean readAvailaEnable() {
		return readAvailable;
	}

}
