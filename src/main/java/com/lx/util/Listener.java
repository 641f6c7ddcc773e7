/*
 * Callback that takes an event type code and an object for that event.
 */
package com.lx.util;

/**
 * 事件侦听器。
 */
public interface Listener {
	public void onEvent(int type, Object obj);
}
