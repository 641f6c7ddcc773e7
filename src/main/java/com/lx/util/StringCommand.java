/*
 * Parses text such as "name;key=value;key=value" into a command name and a table of parameters,
 * and toString rebuilds such text. getStringCommand takes the command from before the first main
 * separator and splits the rest on the sub separator; both separators default to ";".
 */
package com.lx.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 类StringCommand 字符串命令解析类<br>
 * 能将字符串命令编程命令及其参数
 * */
public class StringCommand {
			String command;
			/**
			 * A Hashtable, so a repeated key keeps the last value, and a null key or value throws
			 * NullPointerException.
			 */
			Hashtable params = new Hashtable();
			String mainSplitStr = ";";
			String subSplitStr = ";";

			public void setCommand(String command) {
							this.command = command;
			}

			public String getComand() {
							return command;
			}

			public void setMainSplitStr(String splitStr) {
							mainSplitStr = splitStr;
			}

			public String getMainSplitStr() {
							return mainSplitStr;
			}

			public void setSubSplitStr(String splitStr) {
							subSplitStr = splitStr;
			}

			public String getSubSplitStr() {
							return subSplitStr;
			}

			/**
			 * The main separator goes before the first parameter and the sub separator before each
			 * other one; order follows the table's enumeration, not insertion, and trimmed spaces
			 * are not restored. With no parameters only the command is returned.
			 */
			public String toString() {
							String str = command;
							String params[][] = getParams();

							int n = params == null ? 0 : params.length;
							for (int i = 0; i < n; i++) {
											if (i == 0) str = StringCombine.combine(str, mainSplitStr);
											else str = StringCombine.combine(str, subSplitStr);
											str = StringCombine.combine(new String[] {
																							str,
																							params[i][0],
																							"=",
																							params[i][1] });
							}
							return str;
			}

			public void clearAllParam() {
							params.clear();
			}

			public void addParam(String param, String value) {
							params.put(param, value);
			}

			public String getParam(String param) {
							return (String) params.get(param);
			}

			public String[][] getParams() {
							if (params.size() <= 0) return null;
							int size = params.size();
							String[][] ps = new String[size][2];
							Enumeration e = params.keys();
							for (int i = 0; e.hasMoreElements(); i++) {
											ps[i][0] = (String) e.nextElement();
											ps[i][1] = (String) params.get(ps[i][0]);
							}
							return ps;
			}

			public static StringCommand getStringCommand(
					String str,
					String mainSplitStr,
					String subSpliterStr) {
							if (str == null) return null;
							str = str.trim();
							// Blank input gives null rather than an empty command.
							if (str.equals("")) return null;

							StringCommand sc = new StringCommand();
							sc.setMainSplitStr(mainSplitStr);
							sc.setSubSplitStr(subSpliterStr);

							int pos = str.indexOf(mainSplitStr);
							if (pos < 0) sc.setCommand(str);
							else {
											sc.setCommand(str.substring(0, pos).trim());
											str = str.substring(pos + mainSplitStr.length()).trim();
											String[] paramStrs = StringSpliter.split(str, subSpliterStr);
											int n = paramStrs == null ? 0 : paramStrs.length;
											for (int i = 0; i < n; i++) {
															pos = paramStrs[i].indexOf('=');
															// Pieces without '=' or starting with it are
															// dropped; the value is everything after the first
															// '=', so "a=b=c" stores a as "b=c".
															if (pos > 0) {
																			String param = paramStrs[i].substring(0, pos).trim();
																			String value = paramStrs[i]
																							.substring(pos + 1)
																							.trim();
																			sc.addParam(param, value);
															}
											}
							}
							return sc;
			}
}
