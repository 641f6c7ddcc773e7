/*
 * Closes a connection's input stream from a separate thread once the timeout in milliseconds
 * elapses, unless disable is called first; the constructor starts that thread at once.
 */
package com.lx.util;

import java.net.URLConnection;

class URLConnectExpire implements Runnable{

	URLConnection conn;
	
	/**
	 * Declared volatile so that a disable call from another thread is seen by run after its sleep.
	 */
	volatile boolean enable= true;
	
	long timeout;
	
	public URLConnectExpire(long timeout,URLConnection conn){
		this.timeout= timeout;
		this.conn= conn;
		new Thread(this).start();
	}
	
	public void disable(){
		enable= false;
	}

	@Override
	public void run(){
		try{
			Thread.sleep(timeout);
			if(conn!=null&&enable){
				System.out.println("over.......");
				conn.getInputStream().close();
			}
		}catch(Exception exp){
			exp.printStackTrace();
		}
	}

}
