/*
 * A notice element carrying an id, a time and text, packed in that order as an int, a long and a
 * string. The DataOutputStream and RandomAccessFile variants produce byte-identical records, and a
 * null text reads back as null.
 */
package com.lx.element;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.RandomAccessFile;

/**
 * 公告
 */
public class ENotice extends Element {

    /**
     * Not written by pack or read by unpack; it starts at -1 and changes only when other code
     * assigns it.
     */
    public long filePos = -1;

    public int id;      //编号
    public long time;   //时间

    public String text;

    public ENotice(){

    }

    public ENotice(int id, long time, String text){
        this.id = id;
        this.time = time;
        this.text = text;
    }

    public int getType() {
        return Element.TYPE_NOTICE;
    }

    @Override
    public void unpack(DataInputStream dis) throws Exception {
        id = dis.readInt();
        time = dis.readLong();
        text = readUTF(dis);
    }

    @Override
    public void unpack(RandomAccessFile ra) throws Exception {
        id = ra.readInt();
        time = ra.readLong();
        text = readUTF(ra);
    }

    @Override
    public void pack(DataOutputStream dos) throws Exception {
        dos.writeInt(id);
        dos.writeLong(time);
        writeUTF(dos, text);
    }

    @Override
    public void pack(RandomAccessFile ra) throws Exception {
        ra.writeInt(id);
        ra.writeLong(time);
        writeUTF(ra, text);
    }
}
