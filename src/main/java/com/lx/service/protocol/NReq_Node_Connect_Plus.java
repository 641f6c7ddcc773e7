/*
 * Same login exchange as NReq_Node_Connect, but the receiver holds a NodeService for
 * rebindNodePipe and answers with NRsp_Node_Connect_Plus. packData writes the name and password as
 * UTF strings, and unpackData reads them back in that order. A successful bind clears the
 * session's login expiry and leaves the session open. A rejected login or any exception sends
 * CONNECT_ERROR and closes the session.
 */
package com.lx.service.protocol;

import com.lx.pio.Session;
import com.lx.pio.sync.SyncReq;
import com.lx.service.NodeService;
import com.lx.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * 协议：服务点登录到域点。
 */
public class NReq_Node_Connect_Plus extends SyncReq{
	public final static int EXPIRE_FAILED = 5000;			//登录期限
	
	NodeService service;
	String name;
	String password;
	
	public NReq_Node_Connect_Plus(NodeService service){
		this.service = service;
	}

	public NReq_Node_Connect_Plus( String name, String password ){
		this.name = name;
		this.password = password;
	}
	
	public int getId() {
		// Returns the same id as NReq_Node_Connect.
		return PtlConfig.REQ_NODE_CONNECT;
	}
	
	public void unpackData( int syncId, long address, DataInputStream dis, Session session ){
		String error = null;
		try{
			String clientName = dis.readUTF();
			String clientPssword = dis.readUTF();
			// Name and password must arrive in the order packData writes them.
			if( service.rebindNodePipe( clientName, clientPssword, session) ){
				session.setExpire( 0, -1);		//取消登录期限
				session.sendData( new NRsp_Node_Connect_Plus( syncId, address ).getPackData() );
				return;
			}
			// A rejected login answers with CONNECT_ERROR and closes the session.
			session.sendDataAndClose( new NRsp_Node_Connect_Plus( syncId, address, NRsp_Node_Connect_Plus.CONNECT_ERROR, "用户/密码错误！" ).getPackData() );
			return;
		}catch( Exception exp ){
			// The exception text becomes the CONNECT_ERROR message, so a failed read or bind is
			// still answered before the session closes.
			error = exp.toString();
			Log.println("NReq_Node_Connect unpack error:");
			Log.println(exp);
		}
		session.sendDataAndClose( new NRsp_Node_Connect_Plus( syncId, address, NRsp_Node_Connect_Plus.CONNECT_ERROR, error ).getPackData() );
	}

	public void packData(DataOutputStream dos) throws Exception {
		dos.writeUTF(name);
		dos.writeUTF(password);
	}
}
