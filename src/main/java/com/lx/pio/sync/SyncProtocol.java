package com.lx.pio.sync;

import com.lx.pio.Protocol;
import com.lx.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * 带同步id和地址的协议，数据布局: int getId(), int wptlId, long address, 包体。
 */
public abstract class SyncProtocol implements Protocol {
	protected int wptlId;
	protected long address;

	public void setWptlId(int id){
		wptlId = id;
	}

	abstract void packBody(DataOutputStream dos) throws Exception;

	/**
	 * The bytes Session.sendData sends; null when the body cannot be written.
	 */
	public byte[] getPackData(){
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(getId());
			dos.writeInt(wptlId);
			dos.writeLong(address);
			packBody(dos);
			dos.flush();
			return baos.toByteArray();
		}catch(Exception exp){
			Log.println(exp);
			return null;
		}
	}
}
