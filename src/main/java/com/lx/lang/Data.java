/*
 * Holds a tagged value: the type code tells which accessor fits. Boolean and integer kinds share
 * one int field, and strings and byte arrays share one Object field.
 */
package com.lx.lang;

public class Data {
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_BOOLEAN = 1;
	public static final int TYPE_BYTE = 2;
	public static final int TYPE_SHORT = 3;
	public static final int TYPE_CHAR = 4;
	public static final int TYPE_INT = 5;
	public static final int TYPE_STRING = 0x101;
	public static final int TYPE_BYTEARRAY = 0x102;
	
	public static final int VALUE_BOOLEAN_FALSE = 0;
	public static final int VALUE_BOOLEAN_TRUE = 1;
	
	public int type;
	protected int baseValue;
	protected Object objectValue;
	
	public Data(int type,int value){
		this.type = type;
		baseValue = value;
	}
	public Data(int type,Object data){
		this.type = type;
		objectValue = data;
	}
	
	/**
	 * Only the exact value VALUE_BOOLEAN_TRUE (1) reads as true, so an int of 2 gives false.
	 */
	public boolean getBoolean(){
		if(baseValue == VALUE_BOOLEAN_TRUE)
			return true;
		return false;
	}
	/**
	 * Narrowing keeps only the low bits, so a stored 300 (0x12C) returns byte 44 (0x2C).
	 */
	public byte getByte(){
		return (byte)baseValue;
	}
	public short getShort(){
		return (short)baseValue;
	}
	public char getChar(){
		return (char)baseValue;
	}
	public int getInt(){
		return baseValue;
	}
	/**
	 * No type check is made: on a value built with the int constructor this returns null, because
	 * objectValue was never set.
	 */
	public String getString(){
		return (String)objectValue;
	}
	public byte[] getByteArray(){
		return (byte[])objectValue;
	}
}
