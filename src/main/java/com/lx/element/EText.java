/*
 * A text element whose payload is one string. Null text is written as a zero-length string, and an
 * empty string reads back as null, so an EText built with "" unpacks with text set to null.
 */
package com.lx.element;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.RandomAccessFile;

/**
 * 文字类型
 */
public class EText extends Element {

    public String text;

    public EText(){

    }

    public EText(String text){
        this.text = text;
    }

    public int getType() {
        return Element.TYPE_TEXT;
    }

    @Override
    public void unpack(DataInputStream dis) throws Exception {
        text = readUTF(dis);
    }

    @Override
    public void unpack(RandomAccessFile ra) throws Exception {
        text = readUTF(ra);
    }

    @Override
    public void pack(DataOutputStream dos) throws Exception {
        writeUTF(dos, text);
    }

    @Override
    public void pack(RandomAccessFile ra) throws Exception {
        writeUTF(ra, text);
    }
}
