/*
 * Plain record of one balance entry: name, host, port, top flag and key.
 */
package com.lx.service;

public class BalanceInfo
{
	public String name;// 应用名称
	public String host;
	public int port;
	public boolean isTop;// 是顶级的吗
	public String key;// 密钥
}
