/*
 * Keeps a path name string, which only the constructor sets.
 */
package com.lx.io;

public class DataFile {
	String pathName;
	
	public DataFile(String pathName) {
		this.pathName = pathName;
	}

}
