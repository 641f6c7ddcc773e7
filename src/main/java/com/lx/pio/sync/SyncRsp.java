/*
 * Answer side of a synchronous call. On receipt it reads the sync id, skips the address and builds
 * a PResult from the result code. unpackData then fills that PResult before it is handed to the
 * SyncLocker waiting under that id.
 */
package com.lx.pio.sync;

import com.lx.pio.PResult;
import com.lx.pio.Session;
import com.lx.util.Tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * 同步应答：包体是int结果码加packData写出的内容，收到后交给等待它的SyncLocker。
 */
public abstract class SyncRsp extends SyncProtocol {
	protected int result;

	public abstract void packData(int result, DataOutputStream dos) throws Exception;

	public abstract void unpackData(PResult result, DataInputStream dis, Session session) throws Exception;

	void packBody(DataOutputStream dos) throws Exception{
		dos.writeInt(result);
		packData(result, dos);
	}

	/**
	 * An answer nobody waits for any more is dropped.
	 */
	public void unpack(DataInputStream dis, Session session) throws Exception{
		int syncId = dis.readInt();
		// The address is read only to move the stream past it.
		dis.readLong();
		PResult pr = new PResult(dis.readInt());
		unpackData(pr, dis, session);
		// The locker is looked up only after unpackData, so a waiter wakes to a PResult whose data
		// is already filled in.
		SyncLocker locker = SyncLockManager.getInstance().popupSyncLocker(syncId);
		if(locker != null)
			locker.setResult(pr);
	}

	public static String readUTF(DataInputStream dis) throws Exception{
		return Tools.readUTF(dis);
	}

	public static void writeUTF(DataOutputStream dos, String str) throws Exception{
		Tools.writeUTF(dos, str);
	}
}
