/*
 * Frames a data packet as a 4-byte id, a 4-byte length and that many bytes after the type byte.
 * Package.tryUnpack asks bodyLength how many bytes it needs before it calls unpack on the buffered
 * body.
 */
package com.lx.pio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 数据包，包体: int id, int length, 数据。
 */
public class DataPackage extends Package {
	int id;
	byte[] data;
	int maxDataLen = Integer.MAX_VALUE;

	public DataPackage(){
	}

	public DataPackage(int id, byte[] data){
		this.id = id;
		this.data = data;
	}

	public int getId(){
		return id;
	}

	public byte[] getData(){
		return data;
	}

	public void setMaxDataLen(int max){
		maxDataLen = max;
	}

	int getType(){
		return Route.TYPE_PACKAGE;
	}

	void packBody(DataOutputStream dos) throws IOException{
		dos.writeInt(id);
		int len = data == null ? 0 : data.length;
		dos.writeInt(len);
		if(len > 0) dos.write(data);
	}

	public void unpack(DataInputStream dis) throws IOException{
		id = dis.readInt();
		int len = dis.readInt();
		if(len < 0 || len > maxDataLen)
			throw new IOException("bad data length:" + len);
		data = new byte[len];
		dis.readFully(data);
	}

	/**
	 * Until 8 bytes are in, asks for the 8-byte header. After that it reads the big-endian length
	 * at offsets 4 to 7, so a length of 5 needs 13 bytes. A negative or over-limit length returns
	 * -1, and tryUnpack reports that as an error.
	 */
	int bodyLength(byte[] bs, int got){
		if(got < 8)
			return 8;
		int len = ((bs[4] & 0xff) << 24) | ((bs[5] & 0xff) << 16) | ((bs[6] & 0xff) << 8) | (bs[7] & 0xff);
		if(len < 0 || len > maxDataLen)
			return -1;
		return 8 + len;
	}
}
