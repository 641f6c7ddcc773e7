/*
 * Pairs a variable name with its Data value through public fields.
 */
package com.lx.lang;

public class Var {
	public String name;
	public Data data;
	
	public Var(String name,Data data){
		this.name = name;
		this.data = data;
	}
}
