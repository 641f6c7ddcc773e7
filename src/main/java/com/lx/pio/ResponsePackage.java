/*
 * Acknowledgement frame whose body is the 4-byte id of the data package it confirms. bodyLength is
 * always 4, so tryUnpack waits for exactly those bytes.
 */
package com.lx.pio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 确认包，包体: 被确认的数据包id。
 */
public class ResponsePackage extends Package {
	int id;

	public ResponsePackage(){
	}

	public ResponsePackage(int id){
		this.id = id;
	}

	public int getId(){
		return id;
	}

	int getType(){
		return Route.TYPE_RESPONSE;
	}

	void packBody(DataOutputStream dos) throws IOException{
		dos.writeInt(id);
	}

	public void unpack(DataInputStream dis) throws IOException{
		id = dis.readInt();
	}

	int bodyLength(byte[] bs, int got){
		return 4;
	}
}
