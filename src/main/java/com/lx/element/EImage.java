/*
 * An image element whose whole payload is one image name, written by Element.writeUTF and read by
 * Element.readUTF. A null name is stored as an empty string, and an empty name comes back as null.
 */
package com.lx.element;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.RandomAccessFile;

public class EImage extends Element {

    public String imgName;

    public EImage() {
    }

    public EImage(String imgName) {
        this.imgName = imgName;
    }

    public int getType() {
        return Element.TYPE_IMG;
    }

    @Override
    public void unpack(DataInputStream dis) throws Exception {
        imgName = readUTF(dis);
    }

    @Override
    public void unpack(RandomAccessFile ra) throws Exception {
        imgName = readUTF(ra);
    }

    @Override
    public void pack(DataOutputStream dos) throws Exception {
        writeUTF(dos, imgName);
    }

    @Override
    public void pack(RandomAccessFile ra) throws Exception {
        writeUTF(ra, imgName);
    }
}
