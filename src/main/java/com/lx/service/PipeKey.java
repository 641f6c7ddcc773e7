/*
 * Holds a node's name, optional sub-name, host, port and key. createPipKey splits a [pipe] value
 * on commas into key, then host, then port. A value with only a key leaves host null and port 0.
 */
package com.lx.service;

import com.lx.util.StringSpliter;

/**
 * 节点的名字和连接参数。[pipe]中的值为"key,host,port"，只接受连入的节点只有"key"。
 */
public class PipeKey {
	public String name;
	public String subName;
	public String host;
	public int port;
	public String key;

	public PipeKey(){
	}

	/**
	 * fullName is "name" or "name.subName", split at its first '.'.
	 */
	public PipeKey(String fullName, String key){
		this.key = key;
		int pos = fullName == null ? -1 : fullName.indexOf('.');
		if(pos >= 0){
			name = fullName.substring(0, pos);
			subName = fullName.substring(pos + 1);
		}else{
			name = fullName;
		}
	}

	/**
	 * A blank sub-name counts as absent, so name "a" with subName " " gives "a".
	 */
	public String getFullName(){
		if(subName == null || subName.trim().equals(""))
			return name;
		return name + "." + subName;
	}

	public static PipeKey createPipKey(String name, String param){
		PipeKey pk = new PipeKey(name, null);
		String[] ps = StringSpliter.split(param, ",");
		pk.key = ps[0].trim();
		if(ps.length > 1)
			pk.host = ps[1].trim();
		// A port piece that is not a number makes parseInt throw NumberFormatException.
		if(ps.length > 2)
			pk.port = Integer.parseInt(ps[2].trim());
		return pk;
	}
}
