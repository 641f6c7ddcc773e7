/*
 * Message ids returned by getId of the node-connect request and response classes.
 */
package com.lx.service.protocol;

/**
 * 节点连接管理协议
 */
public class PtlConfig {
	public final static int REQ_NODE_CONNECT			= 0x0f000201;			//域服务器连接过程。
	
	public final static int RSP_NODE_CONNECT			= 0x1f000201;			//域服务器连接过程。
	
}
