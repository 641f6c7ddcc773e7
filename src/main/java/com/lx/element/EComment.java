/*
 * A comment element storing its id, author id, author name, avatar image name, send time and text.
 * Both the stream and RandomAccessFile variants use the same field order: int, long, two strings,
 * long, string. A record packed through one can therefore be unpacked through the other. Null
 * strings are written as empty and read back as null.
 */
package com.lx.element;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.RandomAccessFile;

/**
 * 评论
 */
public class EComment extends Element {

    /**
     * Not written by pack or read by unpack; it exists only in memory.
     */
    public long filePos;    //存储在文件中的位置

    public int cmid;        //评论id
    public long uid;        //评论用户id
    public String name;     //评论发布人名字
    public String imgName;  //评论用户头像

    public long time;       //发送时间

    public String text;

    public int getType() {
        return Element.TYPE_COMMENT;
    }

    @Override
    public void unpack(DataInputStream dis) throws Exception {
        cmid = dis.readInt();
        uid = dis.readLong();
        name = readUTF(dis);
        imgName = readUTF(dis);

        time = dis.readLong();

        text = readUTF(dis);
    }

    @Override
    public void unpack(RandomAccessFile ra) throws Exception {
        cmid = ra.readInt();
        uid = ra.readLong();
        name = readUTF(ra);
        imgName = readUTF(ra);

        time = ra.readLong();

        text = readUTF(ra);
    }

    @Override
    public void pack(DataOutputStream dos) throws Exception {
        dos.writeInt(cmid);
        dos.writeLong(uid);
        writeUTF(dos, name);
        writeUTF(dos, imgName);

        dos.writeLong(time);

        writeUTF(dos, text);
    }

    @Override
    public void pack(RandomAccessFile ra) throws Exception {
        ra.writeInt(cmid);
        ra.writeLong(uid);
        writeUTF(ra, name);
        writeUTF(ra, imgName);

        ra.writeLong(time);

        writeUTF(ra, text);
    }
}
