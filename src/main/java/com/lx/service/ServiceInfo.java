/*
 * Plain public-field record of a service's id, name, domain, host and port.
 */
package com.lx.service;

public class ServiceInfo
{
	public int id;
	public int name;
	public String domain;
	public String host;
	public int port;
}
