/*
 * Callback through which a pipe server hands over each pipe it accepts.
 */
package com.lx.pio.pipe;

import com.lx.pio.Pipe;

/**
 * 把管道服务器接受的管道绑定到服务上，返回false时管道被关闭。
 */
public interface PipeBinder {
	public boolean bind(Pipe pipe);
}
