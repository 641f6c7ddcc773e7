/*
 * Static helpers that share no state: decoding a file to text, null-aware string I/O, a digit-wise
 * int cipher, hex conversion, calendar comparisons, parsing of time-span text, file copy and
 * recursive delete, a file's MD5, packing of dotted version numbers, and an HTTP POST. Strings are
 * built through StringCombine and split through StringSpliter. postHttp hex-encodes its body with
 * bytesToString and hands the connection to URLConnectExpire.
 */
package com.lx.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Tools{
	public final static int UTF_8        = 0;
	public final static int UTF_16LE     = 1;
	public final static int UTF_16BE     = 2;
	public final static int UTF_32LE     = 3;
	public final static int UTF_32BE     = 4;
	public final static int UTF_8_NO_HEADER     = 5;
	public final static int ISO8859_1    = 6;
	public final static int UTF_16	     = 7;

	public final static String[]ENCODING_STR_LLIST= new String[]{
		"UTF-8",
		"UTF-16LE",
		"UTF-16BE",
		"UTF-32LE",
		"UTF-32BE",
		"UTF-8",
		"ISO8859-1",
		"UTF-16",
	};

	/**
	 * Rows line up by index with ENCODING_STR_LLIST and the int constants above; the
	 * UTF_8_NO_HEADER and ISO8859_1 rows hold no bytes.
	 */
	public final static byte[][] ENCODING_HEADER= new byte[][]{
		new byte[]{(byte)0xef,(byte)0xbb,(byte)0xbf},
		new byte[]{(byte)0xff,(byte)0xfe},
		new byte[]{(byte)0xfe,(byte)0xff},
		new byte[]{(byte)0xff,(byte)0xfe,0,0},
		new byte[]{0,0,(byte)0xfe,(byte)0xff},
		new byte[]{},
		new byte[]{},
		new byte[]{(byte)0xff,(byte)0xfe},
	};

	public static final String fileToString(File f,String charset) throws Exception{
		FileInputStream fis= new FileInputStream(f);
		int len= fis.available();
		byte[] bs= new byte[len];
		fis.read(bs);
		fis.close();
		String str= null;
		// Same three-byte check as in TextConfig; a null charset falls back to the platform
		// default.
		if(len>3&&bs[0]==(byte)0xef&&bs[1]==(byte)0xbb&&bs[2]==(byte)0xbf){
			str= new String(bs,3,len-3,"utf-8");
		}else if(charset!=null){
			str= new String(bs,charset);
		}else{
			str= new String(bs);
		}
		return str;
	}

	public static final String readUTF(DataInputStream dis) throws Exception{
		String str= dis.readUTF();
		// writeUTF stores a null as a zero length, which reads back as "" and becomes null here,
		// so null and "" cannot be told apart after a round trip.
		if(str.equals("")) return null;
		return str;
	}

	public static final void writeUTF(DataOutputStream dos,String str) throws Exception{
		if(str==null){
			dos.writeShort(0);
		}else{
			dos.writeUTF(str);
		}
	}

	public static final String readUTF(RandomAccessFile ra) throws Exception{
		String str= ra.readUTF();
		if(str.equals("")) return null;
		return str;
	}

	public static final void writeUTF(RandomAccessFile ra,String str) throws Exception{
		if(str==null){
			ra.writeShort(0);
		}else{
			ra.writeUTF(str);
		}
	}

	/**size should less than key's length*/
	public static final String encodeInt(int srcId,int key){
		// Adds key digits to id digits mod 10, lowest place first, and stops when either number
		// runs out, so the output has as many digits as the shorter number. For example,
		// encodeInt(123,456) takes 3+6=9, 2+5=7 and 1+4=5, giving "975".
		int id= srcId;
		int cc= key;
		String str= null;
		do{
			int v1= id%10;
			int v2= cc%10;
			int v= (v1+v2)%10;
			str= StringCombine.combine(str,v);
			id= id/10;
			cc= cc/10;
			if(id==0||cc==0) break;
		}while(true);
		return str;
	}

	/**
	 * Undoes encodeInt by subtracting key digits mod 10 and rebuilding the number from the lowest
	 * place up: decodeInt("975",456) takes 9-6=3, 7-5=2 and 5-4=1, giving 3+20+100=123.
	 */
	public static final int decodeInt(String srcId,int key){
		int cc= key;
		int rv= 0;
		int a= 1;
		int n= srcId.length();
		int off= 0;
		while(off<n){

			int v1= (srcId.charAt(off)-'0')%10;
			off++;
			int v2= cc%10;
			int v= v1-v2;
			if(v<0) v+= 10;
			rv+= v*a;
			a= a*10;
			cc= cc/10;
			if(cc==0) break;
		}
		return rv;
	}

	/**
	 * Left-pads src with c up to length n, so ("7",3,'0') gives "007"; with a null src the result
	 * is n copies of c, or null if n is 0 or less.
	 */
	public static final String formatString(String src,int n,char c){
		int len= src==null?0:src.length();
		String str= null;
		try{
			for(int i= len;i<n;i++){
				str= StringCombine.combine(str,c);
			}
		}catch(Exception e){}
		if(src!=null) str= StringCombine.combine(str,src);
		return str;
	}

	/**
	 * Produces two uppercase hex digits per byte, high nibble first; adding 256 maps a negative
	 * byte into 0..255, so -1 gives "FF". An empty array yields null.
	 */
	public static final String bytesToString(byte[] bs){
		try{
			if(bs==null) return null;
			int len= bs.length;
			String str= null;
			for(int i= 0;i<len;i++){
				int b= bs[i];
				if(b<0) b+= 256;
				int h= b>>4;
				int l= b&0xf;
				char ch= '0';
				if(h<10){
					ch+= h;
				}else{
					ch= (char)('A'+(h-10));
				}
				str= StringCombine.combine(str,ch);
				char cl= '0';
				if(l<10){
					cl+= l;
				}else{
					cl= (char)('A'+(l-10));
				}
				str= StringCombine.combine(str,cl);
			}
			return str;
		}catch(Exception e){}
		return null;
	}

	/**
	 * Reverses bytesToString: each pair of characters is one byte, with digits minus '0' and
	 * uppercase letters minus 55 (so 'A' is 10); a trailing odd character is ignored.
	 */
	public static final byte[] stringToBytes(String str){
		try{
			if(str==null) return null;
			str= str.trim();
			if(str.equals("")) return null;
			int n= str.length();
			int len= n/2;
			byte[] bs= new byte[len];
			for(int i= 0;i<len;i++){
				int h= str.charAt(2*i);
				if(h>='0'&&h<='9'){
					h-= '0';
				}else{
					h-= 55;
				}
				int l= str.charAt(2*i+1);
				if(l>='0'&&l<='9'){
					l-= '0';
				}else{
					l-= 55;
				}
				bs[i]= (byte)((h<<4)+l);
			}
			return bs;
		}catch(Exception e){}
		return null;
	}

	/**
	 * Compares the calendar fields in the JVM's default time zone, so the same two instants can
	 * give different answers on different machines.
	 */
	public static final boolean isSameDay(long time1, long time2){
		GregorianCalendar gc= new GregorianCalendar();
        gc.setTimeInMillis(time1);
        int y1= gc.get(Calendar.YEAR);
        int m1= gc.get(Calendar.MONTH);
        int d1= gc.get(Calendar.DAY_OF_MONTH);
        gc.setTimeInMillis(time2);
        int y2= gc.get(Calendar.YEAR);
        int m2= gc.get(Calendar.MONTH);
        int d2= gc.get(Calendar.DAY_OF_MONTH);
        return y1==y2&&m1==m2&&d1==d2;
	}

	public static final boolean isSameMoth(long time1, long time2){
		GregorianCalendar gc= new GregorianCalendar();
        gc.setTimeInMillis(time1);
        int y1= gc.get(Calendar.YEAR);
        int m1= gc.get(Calendar.MONTH);
        gc.setTimeInMillis(time2);
        int y2= gc.get(Calendar.YEAR);
        int m2= gc.get(Calendar.MONTH);
        return y1==y2&&m1==m2;
	}

	/**
	 * A '.' after the first character switches to float parsing, and the product is truncated:
	 * ("1.5", 3600000) gives 5400000.
	 */
	public static final long stringToLong(String str,int rate){
		int pos= str.indexOf('.');
		if(pos>0){
			return (long)(Float.parseFloat(str)*rate);
		}else{
			return Long.parseLong(str)*rate;
		}
	}

	/**3天11小时22分39秒，4d5h6m7s，-(天d、小时h或小时、分钟m或分{)秒s}*/
	public static final long stringToTimePeriod(String timeStr){
		// Units are searched in the order day, hour, minute, second, each in the text left after
		// the previous unit, so they must appear in that order. "4d5h6m7s" gives 363967000 ms, and
		// a trailing number without a unit counts as seconds, so "1h30" gives 3630000.
		String str= timeStr;
		long day= 0;
		int pos= str.indexOf("天");
		if(pos>0){
			day= stringToLong(str.substring(0,pos).trim(),24*60*60*1000);
			str= str.substring(pos+1);
		}else{
			pos= str.indexOf("d");
			if(pos>0){
				day= stringToLong(str.substring(0,pos).trim(),24*60*60*1000);
				str= str.substring(pos+1);
			}
		}
		long hour= 0;
		pos= str.indexOf("小时");
		if(pos>0){
			hour= stringToLong(str.substring(0,pos).trim(),60*60*1000);
			// The Chinese hour unit is two characters long, hence the skip of 2; for minutes, the
			// two-character form is tried before "m" and the one-character form.
			str= str.substring(pos+2);
		}else{
			pos= str.indexOf("h");
			if(pos>0){
				hour= stringToLong(str.substring(0,pos).trim(),60*60*1000);
				str= str.substring(pos+1);
			}
		}
		long minute= 0;
		pos= str.indexOf("分钟");
		if(pos>0){
			minute= stringToLong(str.substring(0,pos).trim(),60*1000);
			str= str.substring(pos+2);
		}else{
			pos= str.indexOf("m");
			if(pos>0){
				minute= stringToLong(str.substring(0,pos).trim(),60*1000);
				str= str.substring(pos+1);
			}else{
				pos= str.indexOf("分");
				if(pos>0){
					minute= stringToLong(str.substring(0,pos).trim(),60*1000);
					str= str.substring(pos+1);
				}
			}
		}
		long second= 0;
		pos= str.indexOf("秒");
		if(pos>0){
			second= stringToLong(str.substring(0,pos).trim(),1*1000);
			str= str.substring(pos+1);
		}else{
			pos= str.indexOf("s");
			if(pos>0){
				second= stringToLong(str.substring(0,pos).trim(),1*1000);
				str= str.substring(pos+1);
			}else{
				str= str.trim();
				if(!str.equals("")){
					second= stringToLong(str,1*1000);
				}
			}
		}
		return day+hour+minute+second;
	}

	public final static void copy(File res, File des)throws Exception{
		// Copies in chunks of at most 2097152 bytes (2 MiB), forcing each chunk to disk. The loop
		// ends when the read position reaches the size. Both files are closed on every way out.
		int length=2097152;
		try(FileInputStream in=new FileInputStream(res);FileOutputStream out=new FileOutputStream(des)){
			FileChannel inC=in.getChannel();
			FileChannel outC=out.getChannel();
			ByteBuffer b=null;
			while(true){
				if(inC.position()==inC.size()){
					inC.close();
					outC.close();
					return;
				}
				if((inC.size()-inC.position())<length){
					length=(int)(inC.size()-inC.position());
				}else{
					length=2097152;
				}
				b=ByteBuffer.allocateDirect(length);
				inC.read(b);
				// flip switches the buffer from being filled to being drained, so write sends
				// exactly the bytes just read.
				b.flip();
				outC.write(b);
				outC.force(false);
			}
		}
	}
	/** 功能描述：删除目录下的所有文件
     *  @param sPath 被删除目录的文件路径
     */
	public static void deleteDirectory(String sPath){
		//如果sPath不以文件分隔符结尾，自动添加文件分隔符
		if(!sPath.endsWith(File.separator)){
			sPath=sPath+File.separator;
		}
		File dirFile=new File(sPath);
		//如果dir对应的文件不存在，或者不是一个目录，则退出
		if(!dirFile.exists()||!dirFile.isDirectory()){
			return;
		}
		//删除文件夹下的所有文件(包括子目录)
		File[] files=dirFile.listFiles();
		// Depth-first, so each directory is emptied before its own delete. A directory that
		// cannot be listed gives null, and only its own delete is tried.
		for(int i=0;files!=null&&i<files.length;i++){
			//删除子文件
			if(files[i].isFile()){
				deleteFile(files[i].getAbsolutePath());
			}
			else{ //删除子目录
				deleteDirectory(files[i].getAbsolutePath());
			}
		}
		//删除当前目录
		dirFile.delete();
		return;
	}

	/**
	 * Plain files go to deleteFile and anything else to deleteDirectory; a path that does not
	 * exist is left alone.
	 */
	public static void deleteFolder(String sPath){
		File file=new File(sPath);
		//判断文件是否存在
		if(!file.exists()){
			return;
		}
		else{
			//判断是否为文件
			if(file.isFile()){
				deleteFile(sPath);
			}
			else{ //为目录时调用删除目录方法
				deleteDirectory(sPath);
			}
		}
	}
	public static void deleteFile(String sPath){
		File file=new File(sPath);
		if(file.isFile()&&file.exists()){
			file.delete();
		}
	}

	/**
	 * Hashes the file in 2048-byte reads and returns 32 lowercase hex digits; on any exception the
	 * trace is printed and "" is returned.
	 */
	public static String getMD5(File _mFile){
		String md5="";
		char hexdigits[]={'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
		try{
			MessageDigest md=MessageDigest.getInstance("MD5");
			FileInputStream fis=new FileInputStream(_mFile);
			byte buf[]=new byte[2048];
			for(int l=0;(l=fis.read(buf))!=-1;){
				md.update(buf,0,l);
			}
			fis.close();
			byte c_md[]=md.digest();
			int md_l=c_md.length;
			char[] str=new char[md_l*2];
			int k=0;
			for(int i=0;i<md_l;i++){
				byte c_value=c_md[i];
				// The byte is sign-extended to int, so the mask after the shift keeps only the
				// high nibble: 0xAB gives 'a' and then 'b'.
				str[k++]=hexdigits[c_value>>>4&0xf];
				str[k++]=hexdigits[c_value&0xf];
			}
			md5=new String(str);
		}catch(Exception e){
			e.printStackTrace();
		}
		return md5;
	}

	/**
	 * Each dotted part fills one byte, highest first: "1.2.3" gives 0x010203 = 66051. level
	 * reaches 0 after three parts, so a fourth part adds nothing.
	 */
	static public int getVersionStrToInt(String version) throws Exception{
		String[] str= StringSpliter.split(version,".");
		int n= str.length;
		int level= 0x10000;
		int ver= 0;
		for(int i= 0;i<n;i++){
			ver+= Integer.parseInt(str[i])*level;
			level>>= 8;
		}
		return ver;
	}

	/**
	 * Always emits exactly three parts, taken from the low three bytes: 66051 gives "1.2.3", and
	 * "1.2", packed as 0x010200, comes back as "1.2.0".
	 */
	static public String getVersionIntToStr(int version) throws Exception{
		String ver= null;
		int count= 0;
		do{
			int n= version&0xff;
			if(ver==null){
				ver= Integer.toString(n);
			}else{
				ver= StringCombine.combine(new String[]{Integer.toString(n),".",ver});
			}
			version>>>= 8;
			count++;
			if(count>=3) break;
		}while(true);
		return ver;
	}
	public static String postHttp(String url,String parameters){
		PrintWriter out= null;
		BufferedReader in= null;
		String result= "";
		try{
			// The body is the uppercase hex of the parameters' UTF-8 bytes, not the raw text:
			// "a=1" is sent as "613D31".
			parameters= Tools.bytesToString(parameters.getBytes("utf-8"));
			URL realUrl= new URL(url);
			// 打开和URL之间的连接
			URLConnection conn= realUrl.openConnection();
			// 设置通用的请求属性
			conn.setRequestProperty("accept","*/*");
			conn.setRequestProperty("connection","Keep-Alive");
			conn.setRequestProperty("user-agent",
					"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
			// 发送POST请求必须设置如下两行
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(10000);
			// 获取URLConnection对象对应的输出流
			out= new PrintWriter(conn.getOutputStream());
			// 发送请求参数
			out.print(parameters);
			// flush输出流的缓冲
			out.flush();
			// Starts a watcher thread that closes the response stream once 10000 ms have passed,
			// unless that watcher is disabled first.
			new URLConnectExpire(10000,conn);
			// 读取URL的响应
			InputStream is=  conn.getInputStream();
			if(is!=null){
				ByteArrayOutputStream outStream= new ByteArrayOutputStream();  
				byte[] buffer= new byte[1024];  
				int len= 0;  
				while((len= is.read(buffer))!=-1){
					System.out.println("len:"+len);
					outStream.write(buffer, 0, len);  
				}  
				is.close();  
				// Any exception leaves result as "", so an empty string also signals failure to
				// the caller.
				result= new String(outStream.toByteArray(),"utf-8");//这里需要指定用UTF-8来解码！  		
			}
		}catch(Exception e){
			System.out.println("发送 POST 请求出现异常！"+e);
			e.printStackTrace();
		}
		// 使用finally块来关闭输出流、输入流
		finally{
			try{
				if(out!=null){
					out.close();
				}
				if(in!=null){
					in.close();
				}
			}catch(Exception ex){
			}
		}
		return result;
	}

}
