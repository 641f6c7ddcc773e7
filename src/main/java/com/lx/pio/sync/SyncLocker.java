package com.lx.pio.sync;

import com.lx.pio.PResult;

/**
 * 等待一个同步请求的结果，超时后得到结果码TIMEOUT。
 */
public class SyncLocker {
	public static final int TIMEOUT = -1;

	int id;
	long expireTime;
	PResult result;

	public SyncLocker(int id, long timeout){
		this.id = id;
		expireTime = System.currentTimeMillis() + timeout;
	}

	synchronized void setResult(PResult result){
		if(this.result == null)
			this.result = result;
		notifyAll();
	}

	/**
	 * Waits until the result is set or the time is up.
	 */
	public synchronized PResult getResult(){
		checkExpire();
		while(result == null){
			try{
				wait(Math.max(1, expireTime - System.currentTimeMillis()));
			}catch(InterruptedException exp){
				expireTime = 0;
			}
			checkExpire();
		}
		return result;
	}

	/**
	 * Releases a waiter whose time is up.
	 */
	public synchronized void checkExpire(){
		if(result == null && System.currentTimeMillis() >= expireTime){
			result = new PResult(TIMEOUT);
			notifyAll();
		}
	}
}
