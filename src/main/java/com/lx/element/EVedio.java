/*
 * A video element holding an image name and a video name, packed and unpacked in that order with
 * the image first. Swapping the order in only one method would make each read return the other
 * field's value. Null names are stored as empty strings and read back as null.
 */
package com.lx.element;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.RandomAccessFile;

/**
 * 视频
 */
public class EVedio extends Element {

    public String imgName;
    public String vedioName;

    public EVedio(){

    }

    public EVedio(String imgName, String vedioName){
        this.imgName = imgName;
        this.vedioName = vedioName;
    }

    public int getType() {
        return Element.TYPE_VEDIO;
    }

    @Override
    public void unpack(DataInputStream dis) throws Exception {
        imgName = readUTF(dis);
        vedioName = readUTF(dis);
    }

    @Override
    public void unpack(RandomAccessFile ra) throws Exception {
        imgName = readUTF(ra);
        vedioName = readUTF(ra);
    }

    @Override
    public void pack(DataOutputStream dos) throws Exception {
        writeUTF(dos, imgName);
        writeUTF(dos, vedioName);
    }

    @Override
    public void pack(RandomAccessFile ra) throws Exception {
        writeUTF(ra, imgName);
        writeUTF(ra, vedioName);
    }
}
