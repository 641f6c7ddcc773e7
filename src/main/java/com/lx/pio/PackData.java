/*
 * Pairs bytes ready to write with the Package that built them. getLength counts a null array as 0
 * bytes.
 */
package com.lx.pio;

/**
 * 准备写出的字节及其来源的包（原始字节没有来源）。
 */
public class PackData {
	byte[] data;
	Object src;

	public PackData(byte[] data){
		this.data = data;
	}

	public PackData(byte[] data, Object src){
		this.data = data;
		this.src = src;
	}

	public byte[] getData(){
		return data;
	}

	public int getLength(){
		return data == null ? 0 : data.length;
	}

	public Object getSrc(){
		return src;
	}
}
