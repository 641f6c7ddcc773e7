/*
 * Answer to the node login request, sent as a result code and a body that depends on it.
 * CONNECT_OK has no body, CONNECT_ERROR carries a message, and CONNECT_REDIRECT carries a PipeKey
 * with name, sub-name, host, port and key. Each sending constructor fixes result, wptlId and
 * address, and packData writes the body for the given code. unpackData reads the fields back in
 * the same order and stores the message as the PResult error or the PipeKey as its result data.
 */
package com.lx.service.protocol;

import com.lx.pio.PResult;
import com.lx.pio.Session;
import com.lx.pio.sync.SyncRsp;
import com.lx.service.PipeKey;
import com.lx.service.Service;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * 协议：服务点登录到域点。
 */
public class NRsp_Node_Connect extends SyncRsp{
	public final static int CONNECT_OK = 0;				//连接成功。
	public final static int CONNECT_ERROR = 1;			//连接失败。
	public final static int CONNECT_REDIRECT = 2;		//分配数据管道。
	
	String msg;
	Service service;
	PipeKey pk;
	
	public NRsp_Node_Connect(int wptlId, long address ){
		this.result = CONNECT_OK;
		this.wptlId = wptlId;
		this.address = address;
	}
	
	public NRsp_Node_Connect( Service service ){
		this.service = service;
	}
	
	public NRsp_Node_Connect( int wptlId, long address, int result, String msg ){
		this.result = result;
		this.msg = msg;
		this.wptlId = wptlId;
		this.address = address;
	}
	
	public NRsp_Node_Connect( int wptlId, long address, PipeKey pipeKey ){
		this.result = CONNECT_REDIRECT;
		pk = pipeKey;
		this.wptlId = wptlId;
		this.address = address;
	}
	
	public int getId() {
		return PtlConfig.RSP_NODE_CONNECT;
	}
	
	/**
	 * The code is taken from the PResult, so only the body is left on the stream; an unknown code
	 * reads nothing.
	 */
	public void unpackData( PResult result, DataInputStream dis, Session session ) throws Exception{
		int rs = result.getResultCode();
		switch( rs ){
		case CONNECT_OK:
			break;
		case CONNECT_ERROR:
			{
				String msg = readUTF(dis);
				result.setErrorMessage(msg);
			}
			break;
		case CONNECT_REDIRECT:
			{
				PipeKey pk = new PipeKey();
				pk.name = readUTF(dis);
				pk.subName = readUTF(dis);
				pk.host = readUTF(dis);
				// port is the only field that is not a string, so this readInt must match the
				// writeInt in packData, or every later field is misread.
				pk.port = dis.readInt();
				pk.key = readUTF(dis);
				result.setResultData( pk );
			}
			break;
		}
	}

	/**
	 * The field order in each case must match unpackData exactly.
	 */
	public void packData(int result, DataOutputStream dos) throws Exception {
		switch( result ){
		case CONNECT_OK:
			break;
		case CONNECT_ERROR:
			writeUTF( dos, msg );
			break;
		case CONNECT_REDIRECT:
			writeUTF( dos, pk.name );
			writeUTF( dos, pk.subName );
			writeUTF( dos, pk.host );
			dos.writeInt( pk.port );
			writeUTF( dos, pk.key );
			break;
		}
	}
}
