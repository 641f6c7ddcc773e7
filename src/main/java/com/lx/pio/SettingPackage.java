/*
 * Settings frame with three ints in a fixed order: version, dataLenType and checkPeroid. packBody
 * and unpack must keep that same order. Swapping two fields on one side only would silently mix up
 * the values, because the body has no labels.
 */
package com.lx.pio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 设置包，包体: version, dataLenType, checkPeroid。
 */
public class SettingPackage extends Package {
	int version;
	int dataLenType;
	int checkPeroid;

	public int getVersion(){
		return version;
	}

	public void setVersion(int version){
		this.version = version;
	}

	public int getDataLenType(){
		return dataLenType;
	}

	public void setDataLenType(int dataLenType){
		this.dataLenType = dataLenType;
	}

	public int getCheckPeroid(){
		return checkPeroid;
	}

	public void setCheckPeroid(int checkPeroid){
		this.checkPeroid = checkPeroid;
	}

	int getType(){
		return Route.TYPE_SETTING;
	}

	void packBody(DataOutputStream dos) throws IOException{
		dos.writeInt(version);
		dos.writeInt(dataLenType);
		dos.writeInt(checkPeroid);
	}

	public void unpack(DataInputStream dis) throws IOException{
		version = dis.readInt();
		dataLenType = dis.readInt();
		checkPeroid = dis.readInt();
	}

	/**
	 * 12 is three 4-byte ints; the body length never depends on the values.
	 */
	int bodyLength(byte[] bs, int got){
		return 12;
	}
}
