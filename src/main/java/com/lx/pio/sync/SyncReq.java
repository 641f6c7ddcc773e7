/*
 * Request side of a synchronous call. Sending writes the shared header and then packData. On
 * receipt, unpack reads the sync id and the address and passes them, with the remaining stream, to
 * unpackData.
 */
package com.lx.pio.sync;

import com.lx.pio.Session;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * 同步请求。
 */
public abstract class SyncReq extends SyncProtocol {
	public abstract void packData(DataOutputStream dos) throws Exception;

	public abstract void unpackData(int syncId, long address, DataInputStream dis, Session session) throws Exception;

	void packBody(DataOutputStream dos) throws Exception{
		packData(dos);
	}

	public void unpack(DataInputStream dis, Session session) throws Exception{
		int syncId = dis.readInt();
		long address = dis.readLong();
		unpackData(syncId, address, dis, session);
	}
}
