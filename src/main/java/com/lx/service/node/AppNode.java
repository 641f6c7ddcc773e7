/*
 * Extends Service with a parent domain name and id that the accessors only store and return. The
 * constructors that take a domain and a name set both on the Service and fix this node's own
 * domain id at 0.
 */
package com.lx.service.node;

import com.lx.pio.pipe.PipeServer;
import com.lx.service.Service;

/**
 * 应用点的节点。
 */
public class AppNode extends Service{
	String parentDomainName;		//上级节点名字
	/**
	 * Stays -1 until setParentId is called, marking that no parent id has been set.
	 */
	int parentDomainId = -1;				//上级节点编号
	
	public AppNode() {
		super();
	}
	
	public AppNode(String domain, String name) {
		super();
		setDomainName(domain);
		setDomainId( 0 );
		setName(name);
	}
	
	public AppNode(String domain, String name, PipeServer pipeServer ) {
		super( pipeServer );
		setDomainName(domain);
		setDomainId( 0 );
		setName(name);
	}
	
	/**
	 * 设置上级节点的名字。
	 * @param domainName	域名
	 */
	public void setParentName(String domainName){
		this.parentDomainName = domainName;
	}
	
	/**
	 * 读取上级节点的名字。
	 * @return 域名
	 */
	public String getParentName(){
		return this.parentDomainName;
	}
	
	/**
	 * 设置上级节点的编号。
	 * @param domainId	编号
	 */
	public void setParentId(int domainId){
		this.parentDomainId = domainId;
	}
	
	/**
	 * 读取上级节点的编号。
	 * @return domainId	编号
	 */
	public int getParentId(){
		return parentDomainId;
	}
}
