/*
 * Writes log lines to a file per day under filePath, mostly through a shared default instance that
 * the static writers create on demand with an empty path. Output happens only while outEnable is
 * set, and the level overloads drop messages whose level exceeds outLevel. Each write calls
 * writeUpdate, which opens the file lazily and starts a control thread; that thread wakes every 60
 * s, refreshes the file name (deleting logs older than 30 days when the day changes), and closes
 * the file and ends once no write has come for a minute. The static writers lock the default
 * instance, the same lock close() takes.
 */
package com.lx.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * 可实时自动监控自动关闭并删除文件的日志类
 */
public class Log1 {

	public static void setOutEnable(boolean enable) {
		outEnable = enable;
	}

	public static void setOutLevel(int level) {
		outLevel = level;
	}

	static Log1			log;
	FileOutputStream	fos;
	PrintStream			printStream;

	int								count		= 0;

	// 输出开关及级别
	public static boolean	outEnable	= false;
	public static int			outLevel	= 99;

	// 文件名
	String						filePath	= "";
	String						filename;

	// 控制循环线程
	Thread						controlThread;
	// 控制线程的休眠时间
	int								controlSleepTime	= 60000;

	// 控制线程激活状态
	boolean						controlBeActived	= false;

	long							lastWriteTime;

	// 写过期时间
	long							writeExpireTime		= 1 * 60 * 1000;

	// 上次日志写时间
	long							lastLogTime;

	// 日志文件过期时间,默认为一个月
	long							logExpireTime			= 30L * 24 * 60 * 60 * 1000;

	/**
	 * Charset name handed to PrintStream; an unknown name makes opening fail, and the message is
	 * dropped.
	 */
	String						encoding					= "utf-8";

	/**
	 * The file itself opens lazily on the first write.
	 */
	public Log1(String filePath, String encoding) {
		this.filePath = filePath;
		this.encoding = encoding;
	}

	/**
	 * 数据发生修改
	 */
	void writeUpdate() {
		// Recorded first, so each write postpones the idle close.
		lastWriteTime = System.currentTimeMillis();

		try {
			if (fos == null) {
				// 确认文件名
				if (filename == null) resetLogFile();

				// Appends to a file already written that day. The name stays fixed while the
				// stream is open; a day change takes effect when the stream is reopened after an
				// idle close.
				fos = new FileOutputStream(filename, true);
				printStream = new PrintStream(fos, false, encoding);
			}
		} catch (Exception exp) {
			// The file cannot be opened: printStream stays null and the message is dropped.
			exp.printStackTrace();
		}

		// One control thread at a time; it clears this field when it ends, so the next write
		// starts a new one.
		if (controlThread == null) {
			controlThread = new Thread(new Runnable() {
				public void run() {
					controlRun();

				}
			});
			controlThread.start();
		}
	}

	void resetLogFile() {
		if (!outEnable) return;

		long curTime = System.currentTimeMillis();
		if (Tools.isSameDay(lastLogTime, curTime)) return;

		GregorianCalendar gc = new GregorianCalendar();

		int year = gc.get(Calendar.YEAR);
		int month = gc.get(Calendar.MONTH) + 1;
		int day = gc.get(Calendar.DAY_OF_MONTH);

		int date = year * 10000 + month * 100 + day;

		filename = StringCombine.combine(new String[] {
																											filePath,
																											Integer.toString(date),
																											".log" });
		lastLogTime = curTime;

		// //////////////////////////////////检查过期日志并删除
		try {
			File f = new File(filePath);
			File[] files = f.listFiles();

			int n = files == null ? 0 : files.length;

			for (int i = 0; i < n; i++) {
				// A name that is not a date is skipped, and the other files are still checked.
				try {
					String name = files[i].getName();
					if (name.endsWith(".log")) {
						int pos = name.indexOf('.');
						// The text before the first '.' is read as year*10000+month*100+day, so
						// month 3, day 7 end in "0307"; month - 1 follows because
						// GregorianCalendar months start at 0.
						date = Integer.parseInt(name.substring(0, pos));

						year = date / 10000;
						month = (date % 10000) / 100;
						day = (date % 100);

						GregorianCalendar oldGc = new GregorianCalendar(year, month - 1, day);
						long time = oldGc.getTimeInMillis();

						// Age is counted from local midnight of the file's day against 30 days,
						// 2,592,000,000 ms, which needs the 30L to stay in long arithmetic.
						if (curTime - time > logExpireTime) files[i].delete();
					}
				} catch (Exception exp) {
				}
			}
		} catch (Exception exp) {
		}
	}

	/**
	 * Each wake refreshes the name, then closes once more than writeExpireTime has passed since
	 * the last write, so the file closes roughly one to two minutes after it; exceptions,
	 * interruption included, are swallowed and the loop goes on.
	 */
	public void controlRun() {
		controlBeActived = true;
		while (controlBeActived) {
			try {
				Thread.sleep(controlSleepTime);

				// 检查日志文件名
				resetLogFile();

				// 是否关闭此控制线程
				if (System.currentTimeMillis() - lastWriteTime > writeExpireTime) {
					// Cleared before close(), so a write arriving during the close starts a fresh
					// control thread.
					controlBeActived = false;
					controlThread = null;

					close();
				}
			} catch (Exception exp) {
			}
		}
	}

	public PrintStream getPrintStream() {
		return printStream;
	}

	/**
	 * Exceptions are ignored and both fields are always cleared, so the next writeUpdate reopens
	 * the file. Synchronized with the writers in println, so it never closes a stream between
	 * their writeUpdate and their write.
	 */
	public synchronized void close() {
		try {
			fos.close();
			printStream.close();

		} catch (Exception exp) {
		}
		fos = null;
		printStream = null;
	}

	public static Log1 getInstance() {
		return log;
	}

	public static void setDefaultLogFile(String filePath) {
		log = new Log1(filePath, "utf-8");
	}

	public static void setDefaultLogFile(String filePath, String encoding) {
		log = new Log1(filePath, encoding);
	}

	public static void println(String msg) {
		if (outEnable) println(msg, true);
	}

	public static void println(Exception exp) {
		if (!outEnable) return;
		// With the empty path, file names are just the date plus ".log", relative to the working
		// directory.
		if (log == null) setDefaultLogFile("");
		synchronized (log) {
			log.writeUpdate();
			if (log.printStream != null) exp.printStackTrace(log.printStream);
		}
	}

	public static void println(String msg, boolean showTime) {
		if (!outEnable) return;
		if (log == null) setDefaultLogFile("");

		synchronized (log) {
			log.writeUpdate();
			if (showTime) {
				msg = StringCombine.combine(new String[] {
																									"[",
																									getCurTimeStr(System.currentTimeMillis()), "] ", msg });
			}
			// Returns when the file failed to open, so count tallies only lines passed to the
			// stream.
			if (log.printStream == null) return;
			log.printStream.println(msg);
			log.count++;
		}
	}

	/**
	 * Same fixed 23-character "yyyy-MM-dd HH:mm:ss SSS" layout, each field zero-padded right to
	 * left as value % 10 + 48; a year above 9999 keeps its last four digits.
	 */
	public static final String getCurTimeStr(long time) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(time);

		int year = gc.get(Calendar.YEAR);
		int month = gc.get(Calendar.MONTH) + 1;
		int day = gc.get(Calendar.DAY_OF_MONTH);
		int hour = gc.get(Calendar.HOUR_OF_DAY);
		int minute = gc.get(Calendar.MINUTE);
		int second = gc.get(Calendar.SECOND);
		int mils = gc.get(Calendar.MILLISECOND);

		char[] cs = new char[23];
		for (int off = 3; off >= 0; off--) {
			cs[off] = (char) (year % 10 + 48);
			year = year / 10;
		}
		cs[4] = '-';
		for (int off = 6; off > 4; off--) {
			cs[off] = (char) (month % 10 + 48);
			month = month / 10;
		}
		cs[7] = '-';
		for (int off = 9; off > 7; off--) {
			cs[off] = (char) (day % 10 + 48);
			day = day / 10;
		}
		cs[10] = ' ';
		for (int off = 12; off > 10; off--) {
			cs[off] = (char) (hour % 10 + 48);
			hour = hour / 10;
		}
		cs[13] = ':';
		for (int off = 15; off > 13; off--) {
			cs[off] = (char) (minute % 10 + 48);
			minute = minute / 10;
		}
		cs[16] = ':';
		for (int off = 18; off > 16; off--) {
			cs[off] = (char) (second % 10 + 48);
			second = second / 10;
		}
		cs[19] = ' ';
		for (int off = 22; off > 19; off--) {
			cs[off] = (char) (mils % 10 + 48);
			mils = mils / 10;
		}

		return new String(cs);
	}

	/**
	 * 写日志，若日志开启状态为true，且日志级别不大于输出级别，才可写日志
	 * 
	 * @param msg
	 * @param level
	 */
	public static void println(String msg, int level) {
		if (outLevel < level) return;
		println(msg);
	}

	/**
	 * 写日志，若日志开启状态为true，且日志级别不大于输出级别，才可写日志
	 * 
	 * @param exp
	 * @param level
	 */
	public static void println(Exception exp, int level) {
		if (outLevel < level) return;
		println(exp);
	}
}
