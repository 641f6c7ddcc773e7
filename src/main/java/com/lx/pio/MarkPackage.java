/*
 * Keep-alive frame that is only the type byte, so a bodyLength of 0 lets tryUnpack finish at once.
 */
package com.lx.pio;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * 保持连接的标记包，没有包体。
 */
public class MarkPackage extends Package {
	int getType(){
		return Route.TYPE_MARK;
	}

	void packBody(DataOutputStream dos){
	}

	public void unpack(DataInputStream dis){
	}

	int bodyLength(byte[] bs, int got){
		return 0;
	}
}
