package com.lx.pio;

import java.io.DataInputStream;

/**
 * 协议：会话按id安装，收到以该id开头的数据时调用unpack。
 * 同一协议对象为所有安装它的会话共用，一个包的状态只能放在局部变量里。
 */
public interface Protocol {
	public int getId();

	/**
	 * dis stands just past the 4-byte protocol id.
	 */
	public void unpack(DataInputStream dis, Session session) throws Exception;
}
