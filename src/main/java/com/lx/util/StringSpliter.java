/*
 * Splits at every occurrence of the separator, so "a,,b" with "," gives "a", "", "b". A string
 * without the separator gives one piece, and null gives null.
 */
package com.lx.util;

import java.util.ArrayList;

/**
 * 按字面分隔符拆分字符串（不是正则表达式），保留空的片段。
 */
public class StringSpliter {
	public static String[] split(String src, String sep){
		if(src == null) return null;
		ArrayList<String> list = new ArrayList<String>();
		int start = 0;
		int pos = src.indexOf(sep);
		while(pos >= 0){
			list.add(src.substring(start, pos));
			start = pos + sep.length();
			pos = src.indexOf(sep, start);
		}
		list.add(src.substring(start));
		return list.toArray(new String[list.size()]);
	}
}
