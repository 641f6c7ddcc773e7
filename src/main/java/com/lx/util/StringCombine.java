/*
 * Concatenates strings, skipping null entries and treating a null array as empty. The two-argument
 * overloads wrap their values in an array and reuse that loop, so combine("id", 7) gives "id7".
 */
package com.lx.util;

/**
 * 字符串拼接，null按空串处理。
 */
public class StringCombine {
	public static String combine(String[] strs){
		StringBuilder sb = new StringBuilder();
		int n = strs == null ? 0 : strs.length;
		for(int i=0; i<n; i++){
			if(strs[i] != null) sb.append(strs[i]);
		}
		return sb.toString();
	}

	public static String combine(String str1, String str2){
		return combine(new String[]{str1, str2});
	}

	public static String combine(String str, int v){
		return combine(str, Integer.toString(v));
	}

	public static String combine(String str, char c){
		return combine(str, String.valueOf(c));
	}
}
