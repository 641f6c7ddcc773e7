/*
 * Reads, edits and writes an INI-like text config held as named blocks, each a table of
 * param-to-value strings. The file constructor decodes the file's bytes and hands the text to
 * unpack, which rebuilds the blocks through setParam. pack turns the blocks back into text, and
 * save writes that text as UTF-8. Every lookup and edit goes through the shared blocks table, so a
 * call to unpack discards whatever was set before it.
 */
package com.lx.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class TextConfig{
	/**
	 * Maps each block name to a Hashtable of param to value; params that come before any header
	 * are kept under the block named "".
	 */
	Hashtable blocks= new Hashtable();

	public TextConfig(){
	}

	/**param = filename;charset=xxx*/
	public TextConfig(String filename) throws Exception{
		// The argument may carry an option after the first ';', as "app.cfg;charset=ISO-8859-1";
		// only the exact key charset is honoured, and otherwise UTF-8 is used.
		int pos= filename.indexOf(';');
		String name= filename;
		String charset= "utf-8";
		if(pos>0){
			name= filename.substring(0,pos);
			String str= filename.substring(pos+1);
			String[] p= StringSpliter.split(str,"=");
			if(p!=null&&p.length==2&&p[0].trim().equals("charset")){
				charset= p[1].trim();
			}
		}

		FileInputStream fis= new FileInputStream(name);
		int len= fis.available();
		byte[] bs= new byte[len];
		fis.read(bs);
		fis.close();
		String configStr= null;
		// When the file starts with these three bytes, they are skipped and the rest is decoded as
		// UTF-8, whatever charset was given.
		if(len>3&&bs[0]==(byte)0xef&&bs[1]==(byte)0xbb&&bs[2]==(byte)0xbf){
			configStr= new String(bs,3,len-3,"utf-8");
		}else{
			configStr= new String(bs,charset);
		}
		unpack(configStr);
	}

	public void save(String filename) throws Exception{
		String str= pack();

		FileOutputStream fos= new FileOutputStream(filename);
		// Always written as UTF-8 without a byte order mark, which the default charset of the
		// reading constructor matches. A config with no blocks packs to null and saves empty.
		byte[] bs= str==null? new byte[0] : str.getBytes("UTF-8");
		fos.write(bs);
		fos.close();
	}

	public void unpack(String src){
		blocks.clear();

		// First pass folds continuation lines: a trimmed line starting with '+' is appended,
		// without its '+', to the previous kept line, so "host = a" followed by "+b" becomes "host
		// = ab".
		String[] lines= StringSpliter.split(src,"\n");
		int n= lines==null?0:lines.length;
		Chain cLines= new Chain();
		for(int i= 0;i<n;i++){
			if(lines[i]==null) continue;
			String line= lines[i].trim();
			if(line.equals("")) continue;
			int pos= line.indexOf("+");
			if(pos==0){
				Node node= cLines.getEnd();
				line= line.substring(pos+1).trim();
				if(node==null){
					cLines.add(new Node(line),false);
				}else{
					node.data= node.data+line;
				}
			}else{
				cLines.add(new Node(line),false);
			}
		}
		// Second pass: a line starting with '[' switches the current block (its name runs up to
		// ']', or to the end of the line if there is none), lines starting with "//" are skipped,
		// and other lines split at the first '='. A line with no '=', or one starting with '=', is
		// dropped.
		Node node= cLines.getFirst();
		String curBlockName= "";
		while(node!=null){
			String line= (String)node.data;
			int pos= line.indexOf("[");
			if(pos==0){
				int pos1= line.indexOf("]");
				if(pos1>0){
					curBlockName= line.substring(pos+1,pos1).trim();
				}else{
					curBlockName= line.substring(pos+1).trim();
				}
			}else{
				pos= line.indexOf("//");
				if(pos==0){

				}else{
					pos= line.indexOf("=");
					if(pos>0){
						String param= line.substring(0,pos).trim();
						String value= line.substring(pos+1).trim();
						setParam(curBlockName,param,value);
					}
				}
			}
			node= node.next;
		}
	}

	/**
	 * Emits "[name]", then one "param = value" line per param and a blank line for each block, in
	 * Hashtable enumeration order rather than the order read; returns null when there are no
	 * blocks.
	 */
	public String pack(){
		String text= null;
		String[] blockNames= getBlockNames();
		int n= blockNames==null? 0:blockNames.length;
		for(int i= 0;i<n;i++){
			text=StringCombine.combine(new String[]{text,"[",blockNames[i],"]\n"});
			String[][] param= getBlockParams(blockNames[i]);
			int m= param==null? 0 : param.length;
			for(int j= 0;j<m;j++){
				text= StringCombine.combine(new String[]{text,param[j][0]," = ",param[j][1],"\n"});
			}
			text= StringCombine.combine(text,"\n");
		}
		return text;
	}

	public int getBlockSize(){
		return blocks.size();
	}

	public String[] getBlockNames(){
		int size= getBlockSize();
		if(size<=0) return null;
		String[] keys= new String[size];
		Enumeration e= blocks.keys();
		int i= 0;
		while(e.hasMoreElements()){
			keys[i]= (String)e.nextElement();
			i++;
		}
		return keys;
	}

	public Hashtable getBlock(String blockName){
		return (Hashtable)blocks.get(blockName);
	}

	public String[][] getBlockParams(String blockName){
		Hashtable block= (Hashtable)blocks.get(blockName);
		if(block==null||block.size()<=0) return null;
		int size= block.size();
		String[][] ps= new String[size][2];
		Enumeration e= block.keys();
		int i= 0;
		while(e.hasMoreElements()){
			ps[i][0]= (String)e.nextElement();
			ps[i][1]= (String)block.get(ps[i][0]);
			i++;
		}
		return ps;
	}

	/**
	 * Empty and whitespace-only values come back as null, including the "" that setParam stores
	 * for a null value.
	 */
	public String getValue(String blockName,String param){
		Hashtable block= (Hashtable)blocks.get(blockName);
		if(block==null) return null;
		String v= (String)block.get(param);
		if(v==null) return null;
		v= v.trim();
		if(v.equals("")) return null;
		return v;
	}

	public void setParam(String blockName,String param,String value){
		Hashtable block= (Hashtable)blocks.get(blockName);
		if(block==null){
			block= new Hashtable();
			blocks.put(blockName,block);
		}
		block.put(param,value==null?"":value);
	}

	/**
	 * The block stays even when it is emptied, so pack still writes its header.
	 */
	public void removeParam(String blockName,String param){
		Hashtable block= (Hashtable)blocks.get(blockName);
		if(block!=null) block.remove(param);
	}
}
