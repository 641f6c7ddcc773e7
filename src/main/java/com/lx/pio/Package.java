package com.lx.pio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 帧：一个类型字节加包体。Route读出类型字节后由子类读包体。
 */
public abstract class Package {
	byte[] body = new byte[0];	//tryUnpack已读到的包体字节
	int got;

	abstract int getType();

	abstract void packBody(DataOutputStream dos) throws IOException;

	public abstract void unpack(DataInputStream dis) throws IOException;

	/**
	 * How many body bytes are needed, judged from the first got bytes; -1 for a bad body.
	 */
	abstract int bodyLength(byte[] bs, int got);

	public PackData pack(){
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(getType());
			packBody(dos);
			dos.flush();
			return new PackData(baos.toByteArray(), this);
		}catch(IOException exp){
			return null;
		}
	}

	/**
	 * Reads only what is available. Returns Route.WAITING while the body is short (a later call
	 * goes on from there), 2 once it is complete and unpacked, Route.ERROR for a bad body.
	 */
	public int tryUnpack(DataInputStream dis) throws IOException{
		while(true){
			int need = bodyLength(body, got);
			if(need < 0)
				return Route.ERROR;
			if(got >= need){
				unpack(new DataInputStream(new ByteArrayInputStream(body, 0, got)));
				return 2;
			}
			int n = dis.available();
			if(n <= 0)
				return Route.WAITING;
			if(body.length < need){
				byte[] bs = new byte[need];
				System.arraycopy(body, 0, bs, 0, got);
				body = bs;
			}
			int r = dis.read(body, got, Math.min(n, need - got));
			if(r < 0)
				return Route.ERROR;
			got += r;
		}
	}
}
