/*
 * The base of all element types: each subclass supplies a type code and a payload codec for both
 * data streams and RandomAccessFile. write prefixes the payload with the type as one byte. read
 * takes that byte, builds a blank instance through createElement, and lets the instance unpack its
 * payload. The no-argument pack returns only the payload bytes, with no type byte. The string
 * helpers turn null into a zero-length string on write and turn empty back into null on read.
 */
package com.lx.element;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.RandomAccessFile;

/**
 * 元素
 */
public abstract class Element {

    /**
     * Each code is written as a single byte and read back with a signed readByte, so every code
     * must lie between -128 and 127.
     */
    public final static int TYPE_TEXT = 0;
    public final static int TYPE_NEWLINE = 1;
    public final static int TYPE_IMG = 2;
    public final static int TYPE_VEDIO = 3;
    public final static int TYPE_COMMENT = 10;
    public final static int TYPE_NOTICE = 11;

    abstract public int getType();

    abstract public void unpack(DataInputStream dis) throws Exception;
    abstract public void pack(DataOutputStream dos) throws Exception;

    abstract public void unpack(RandomAccessFile ra) throws Exception;
    abstract public void pack(RandomAccessFile ra) throws Exception;

    public byte[] pack() throws Exception{
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        pack(dos);

        byte[] bs = baos.toByteArray();

        dos.close();
        baos.close();

        return bs;
    }

    public void write(DataOutputStream dos) throws Exception{
        dos.writeByte(getType());
        pack(dos);
    }

    public void write(RandomAccessFile ra) throws Exception{
        ra.writeByte(getType());
        pack(ra);
    }

    /**
     * Returns null for an unknown code such as 5. read then skips unpacking, so the payload bytes
     * after that type byte are left unread in the stream.
     */
    public static final Element createElement(int type){
        Element element = null;

        switch(type){
        case TYPE_TEXT:
            element = new EText();
            break;
        case TYPE_NEWLINE:
            element = new ENewline();
            break;
        case TYPE_IMG:
            element = new EImage();
            break;
        case TYPE_VEDIO:
            element = new EVedio();
            break;
        case TYPE_COMMENT:
            element = new EComment();
            break;
        case TYPE_NOTICE:
            element = new ENotice();
            break;
        }

        return element;
    }

    public static final Element read(DataInputStream dis) throws Exception{
        int type = dis.readByte();

        Element e = createElement(type);
        if(e != null)
            e.unpack(dis);

        return e;
    }

    public static final Element read(RandomAccessFile ra) throws Exception{
        int type = ra.readByte();

        Element ne = createElement(type);
        if(ne != null)
            ne.unpack(ra);

        return ne;
    }

    /**
     * Example: writeUTF turns null into a zero length, readUTF yields "", and this method returns
     * null; a string that was empty when written also comes back as null.
     */
    public static String readUTF(DataInputStream dis) throws Exception {
        String str = dis.readUTF();
        if(str.equals(""))
            return null;

        return str;
    }

    public static void writeUTF(DataOutputStream dos, String text) throws Exception {
        if(text == null)
            dos.writeShort(0);
        else
            dos.writeUTF(text);
    }

    public static String readUTF(RandomAccessFile ra) throws Exception {
        String str = ra.readUTF();
        if(str.equals(""))
            return null;

        return str;
    }

    public static void writeUTF(RandomAccessFile ra, String text) throws Exception {
        if(text == null)
            ra.writeShort(0);
        else
            ra.writeUTF(text);
    }
}
