/*
 * SocketPipeServer listens on one port with a ServerSocket and accepts connections on its own
 * thread. Each accepted socket becomes a SocketPipe and is offered to bind; a refused pipe is
 * closed at once. stop clears the loop flag, closes the server socket to end a blocked accept, and
 * closes every bound pipe. Every 1000 accepts it pauses briefly and logs the time spent.
 */
package com.lx.pio.pipe;

import com.lx.util.Log;
import com.lx.util.StringCombine;

import java.net.ServerSocket;
import java.net.Socket;

public class SocketPipeServer extends PipeServer implements Runnable{//服务器的数据管道获取系统
	ServerSocket serverSocket;
	int port;
	Thread myThread;
	boolean beActived = false;
	/**
	 * Hides the field of the same name in PipeServer; isStarted() reads this one.
	 */
	boolean isStarted = false;

	public SocketPipeServer(int port) {
		super();
		this.port = port;

	}
	public SocketPipeServer(int port, PipeBinder pl) {
		super(pl );
		this.port = port;

	}
	
	public int getPort(){
		return port;
	}
	
	public void start() {//启动服务器一般只对频繁接收反应消息的服务器调用
    	try{
    		// If the port cannot be bound, the exception is printed, no thread starts and
    		// isStarted stays false.
    		serverSocket = new ServerSocket(port);
    		// Set before the thread runs, so a stop that comes first is not undone.
    		beActived = true;
      		myThread = new Thread(this);
    		myThread.start();
    		isStarted = true;
    		System.out.println("server socket star at:"+port);
    	}catch(Exception exp){
     		System.out.println("server socket start error------------------------");
    		exp.printStackTrace();
    	}
	}


	public void stop() {//停止服务器的扫描
		isStarted = false;
		// Closing the server socket makes a blocked accept throw; the loop then sees beActived
		// false and exits.
		beActived = false;
		try{
			if (serverSocket!=null && !serverSocket.isClosed()) serverSocket.close();
		}catch(Exception exp){
		}
		serverSocket = null;
		closeAllPipes();
   	}

	public boolean isStarted() {
		return isStarted;
	}


	public void run() {
		int count = 0;
		long lastLogTime = System.currentTimeMillis();
		while ( beActived ) {//turn to listening status
			try {
				Socket socket = serverSocket.accept();
				
				count ++;
				// At each 1000th accept, time is the ms since the previous log. If those 1000
				// accepts took 2500 ms, 2 is logged as ms per accept. The 100 ms sleep counts
				// toward the next interval.
				if ( count%1000 == 0) {
					long curTime =  System.currentTimeMillis();
					long time = curTime - lastLogTime;
					lastLogTime =curTime;
					Thread.sleep(100);
					if (time >0)
						Log.println(StringCombine.combine(new String[]{
								"----- socket port ",Integer.toString(port),
								" accept: 1000/",Integer.toString(count),
								"----- per accept time(ms):" ,
								Long.toString( time/1000)}));
				}
				
				try{
					socket.setTcpNoDelay(true);
					SocketPipe sp = new SocketPipe( socket,true );
					// A pipe the binder or the cap refuses is closed here.
					if ( !bind(sp)) sp.close();
				}catch(Exception eee){
					eee.printStackTrace();
				}
			} catch (Exception exp) {
				// Accept errors, including the one caused by stop closing the socket, are printed,
				// and the loop checks beActived again.
				exp.printStackTrace();//closed,etc
			}
		}
  	}

}
