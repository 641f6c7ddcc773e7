/*
 * Builds ids from the clock in milliseconds times 1000, plus a synchronized wrap-around counter.
 */
package com.lx.util;

import java.util.GregorianCalendar;

public class IdCreater {
	long count = 0;
	GregorianCalendar gc = new GregorianCalendar();
	
	public IdCreater(){
		
	}
	
	public synchronized long createId(){
		count++;
		// The counter runs 1 to 999, then 0; for example, millis 5 with count 3 gives 5003.
		if(count >= 1000) count = 0;		//下面把毫秒做*1000，是为计数预留位置。
		return System.currentTimeMillis()*1000 + count;
	}
}
