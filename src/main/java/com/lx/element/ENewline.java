/*
 * A line-break element with no payload: all four pack and unpack methods do nothing, so its stored
 * form is only the type byte that Element.write adds.
 */
package com.lx.element;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.RandomAccessFile;

/**
 * 换行
 */
public class ENewline extends Element {

    public int getType() {
        return Element.TYPE_NEWLINE;
    }

    @Override
    public void unpack(DataInputStream dis) throws Exception {
    }

    @Override
    public void unpack(RandomAccessFile ra) throws Exception {
    }

    @Override
    public void pack(DataOutputStream dos) throws Exception {
    }

    @Override
    public void pack(RandomAccessFile ra) throws Exception {
    }
}
