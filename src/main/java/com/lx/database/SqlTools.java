/*
 * Reads a ResultSet column as raw bytes, decodes them as UTF-8 and trims the result, returning
 * null for both SQL NULL and blank text. The two overloads differ only in whether the column is
 * addressed by its 1-based index or by its name.
 */
package com.lx.database;

import java.sql.ResultSet;

/**
 * 一些便捷工具
 */
public class SqlTools {

    public static String readUTF(ResultSet rs, int idx) throws Exception {
        byte[] bs = rs.getBytes(idx);
        if (bs == null)
            return null;

        String str = new String(bs, "utf-8").trim();
        if (str.equals(""))
            return null;

        return str;
    }

    public static String readUTF(ResultSet rs, String name) throws Exception {
        byte[] bs = rs.getBytes(name);
        if (bs == null)
            return null;

        String str = new String(bs, "utf-8").trim();
        if (str.equals(""))
            return null;

        return str;
    }
}
