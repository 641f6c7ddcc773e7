/*
 * Captures everything printed to System.out and System.err in an in-memory buffer and appends it
 * to a file per day under a log directory. startLog creates the single systemLog, whose
 * constructor redirects both console streams into the buffer, and starts a thread that wakes every
 * 10 s. Once 10 s have passed since the last save, flushLog swaps in a fresh buffer and writes the
 * old bytes to the day's file; every 10 h, expired daily files are deleted. flushLog and stop
 * share the buffer and the redirection, and both are synchronized on the instance.
 */
package com.lx.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * 类Log 错误日志类，负责管理程序的错误日志
 */
public class Log
						implements
						Runnable {
	public static Log	systemLog;

	/**
	 * Static, so each new Log overwrites it. File names join it directly to the date digits, so it
	 * must end with a path separator.
	 */
	static String				logPath					= "./";					// 日志文件目录

	static int					msgCount;

	Thread							myThread;

	private final long	sleepTime				= 10000;

	volatile boolean				beActived				= false;

	// 日志文件名
	String							logFilename;

	// 上一次日志操作的时间
	long								lastLogTime;

	// 日志文件删除时间
	long								logExpireTime		= 30L * 24 * 60 * 60 * 1000;

	// 输出流
	private PrintStream	outStream				= null;

	// The console streams in place before this log redirected them; stop() puts them back.
	private final PrintStream	consoleOut	= System.out, consoleErr = System.err;

	// 缓冲区
	ByteArrayOutputStream	buffer;

	/**
	 * Set at the start of every flushLog, so a call to save() also restarts the 10 s wait of the
	 * run loop.
	 */
	long									lastSaveTime;

	// 日志数据保存时间
	public static final int	SAVE_PERIOD			= 10000;

	long									lastDeleteTime;

	// 日志文件删除周期,每十小时执行一次
	public static final int	DELETE_PERIOD		= 1000 * 60 * 60 * 10;

	boolean								logEnable;

	/**
	 * Index into both Tools.ENCODING_STR_LLIST, the charset of the capturing stream, and
	 * Tools.ENCODING_HEADER, the bytes that open a new file, so it must be valid in both tables.
	 */
	static int						DefaultEncoding	= Tools.UTF_8;

	/**
	 * With no buffer yet, this first flushLog only redirects the console streams and writes
	 * nothing.
	 */
	private Log(String logPath, boolean logEnable) {
		Log.logPath = logPath;
		File f = new File(logPath);
		if (!f.exists()) f.mkdirs();
		this.logEnable = logEnable;
		flushLog();
	}

	public static void stopLog() {
		if (systemLog != null) {
			systemLog.stop();
			systemLog = null;
		}
	}

	public static void setDefualtEncoding(int encoding) {
		Log.DefaultEncoding = encoding;
	}

	/**
	 * Stopping first restores the console, so the new instance records the real console streams
	 * before redirecting them again.
	 */
	public static void startLog(String logPath) {
		stopLog();
		systemLog = new Log(logPath, true);
		systemLog.start();
	}

	public boolean beActived() {
		return beActived;
	}

	public void start() {
		if (myThread == null) {
			// Set before the thread runs, so a stop that comes first is not undone.
			beActived = true;
			myThread = new Thread(this);
			myThread.start();
		}
	}

	/**
	 * Clearing beActived ends the run loop after its current sleep, without a flush. Output still
	 * in the buffer is not written to a file, and System.out and System.err go back to the console.
	 * Synchronized with flushLog, so a flush under way cannot redirect them again afterwards.
	 */
	public synchronized void stop() {
		beActived = false;
		myThread = null;
		System.setOut(consoleOut);
		System.setErr(consoleErr);
		try {
			if (buffer != null) buffer.close();
			buffer = null;
		} catch (Exception exp) {
		}
		try {
			if (outStream != null) outStream.close();
			outStream = null;
		} catch (Exception exp) {
		}
	}

	/**
	 * Fills a fixed 23-character "yyyy-MM-dd HH:mm:ss SSS" in local time, each field right to left
	 * as value % 10 + 48 ('0'), which zero-pads: month 3 becomes "03" and 7 ms becomes "007". A
	 * year above 9999 keeps only its last four digits.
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

	public static String getFormatMsg(String msg) {
		msg = StringCombine.combine(new String[] {
																							"[",
																							Log.getCurTimeStr(System.currentTimeMillis()), "]", msg });
		return msg;
	}

	public static void save() {
		if (systemLog != null && systemLog.logEnable) systemLog.flushLog();
	}

	boolean	isFirst	= true;

	/**
	 * The new buffer is installed before the old bytes are written, so anything printed during the
	 * file write lands in the new buffer.
	 */
	private synchronized void flushLog() {
		try {
			lastSaveTime = System.currentTimeMillis();
			ByteArrayOutputStream temp = buffer;

			buffer = new ByteArrayOutputStream();
			PrintStream tempOut = new PrintStream(buffer, false, Tools.ENCODING_STR_LLIST[Log.DefaultEncoding]);

			System.setOut(tempOut);
			System.setErr(tempOut);
			if (outStream != null) {
				outStream.close();
			}
			outStream = tempOut;

			if (temp == null) return;
			byte[] bs = temp.toByteArray();
			Thread.sleep(1000);
			temp.close();
			temp = null;

			// An empty capture writes nothing, and resetLogFile runs only here, so a new day's
			// file name is chosen at that day's first nonempty flush.
			if (bs != null && logEnable) {
				int len = bs.length;

				if (len > 0) {
					resetLogFile();
					if (logFilename != null) {
						File f = new File(logFilename);
						FileOutputStream fos = null;

						// The encoding header goes only at the start of a new file, so appending
						// never repeats it. The file is closed even when a write fails.
						try {
							if (f.exists()) {
								fos = new FileOutputStream(logFilename, true);
							} else {
								fos = new FileOutputStream(logFilename);

								byte[] hbs = Tools.ENCODING_HEADER[Log.DefaultEncoding];
								if (hbs != null && hbs.length > 0) {
									fos.write(hbs);
								}
							}
							fos.write(bs);
						} finally {
							if (fos != null) fos.close();
						}
						fos = null;
						bs = null;
					}

				}
			}

		} catch (Exception exp) {
			exp.printStackTrace();
		}

	}

	/**
	 * The name changes only when Tools.isSameDay reports lastLogTime and now on different days;
	 * year*10000+month*100+day makes month 3, day 7 end in "0307".
	 */
	void resetLogFile() {
		if (!logEnable) return;

		long curTime = System.currentTimeMillis();
		if (Tools.isSameDay(lastLogTime, curTime)) return;

		GregorianCalendar gc = new GregorianCalendar();

		int year = gc.get(Calendar.YEAR);
		int month = gc.get(Calendar.MONTH) + 1;
		int day = gc.get(Calendar.DAY_OF_MONTH);

		int date = year * 10000 + month * 100 + day;

		logFilename = StringCombine.combine(new String[] {
																											logPath,
																											Integer.toString(date),
																											".log" });
		lastLogTime = curTime;
	}

	/**
	 * Reads the text before the first '.' of each ".log" name as that date number; names that fail
	 * to parse throw and are skipped while the other files are still checked. Age is counted from
	 * local midnight of that day.
	 */
	private void deleteExpiredLogs() {
		lastDeleteTime = System.currentTimeMillis();

		GregorianCalendar gc = new GregorianCalendar();

		int year = gc.get(Calendar.YEAR);
		int month = gc.get(Calendar.MONTH) + 1;
		int day = gc.get(Calendar.DAY_OF_MONTH);

		int date = year * 10000 + month * 100 + day;

		File f = new File(logPath);
		File[] files = f.listFiles();

		int n = files == null ? 0 : files.length;

		for (int i = 0; i < n; i++) {
			try {
				String name = files[i].getName();
				if (name.endsWith(".log")) {
					int pos = name.indexOf('.');
					date = Integer.parseInt(name.substring(0, pos));

					year = date / 10000;
					month = (date % 10000) / 100;
					day = (date % 100);

					// month - 1 because GregorianCalendar months start at 0.
					GregorianCalendar oldGc = new GregorianCalendar(year, month - 1, day);
					long time = oldGc.getTimeInMillis();

					// logExpireTime is 2,592,000,000 ms, beyond the int maximum of 2,147,483,647,
					// which is why its product starts with 30L.
					if (System.currentTimeMillis() - time > logExpireTime) files[i].delete();
				}
			} catch (Exception exp) {
			}

		}
	}

	/**
	 * The line goes to System.out, which flushLog points at the buffer, so it reaches the file
	 * only at the next flush.
	 */
	public static void println(String msg) {
		if (systemLog != null && systemLog.logEnable) println(msg, true);
	}

	public static void println(Exception exp) {
		if (systemLog != null && systemLog.logEnable) {
			exp.printStackTrace();
			return;
		}
	}

	public static void println(String msg, boolean showTime) {
		if (systemLog != null && systemLog.logEnable) {
			if (showTime) {
				msg = StringCombine.combine(new String[] {
																									"[",
																									Log.getCurTimeStr(System.currentTimeMillis()), "] ",
																									msg });
			}
			System.out.println(msg);
			return;
		}
	}

	/**
	 * Wakes every 10 s. lastDeleteTime starts at 0, so the first wake also deletes expired logs. A
	 * log stopped during the sleep ends without touching the files or the console again.
	 */
	public void run() {
		while (beActived) {
			try {
				Thread.sleep(sleepTime);
				if (!beActived) break;

				if (System.currentTimeMillis() - lastDeleteTime > DELETE_PERIOD) {
					deleteExpiredLogs();
				}
				if (System.currentTimeMillis() - lastSaveTime > SAVE_PERIOD) {
					flushLog();

					System.gc();
				}
			} catch (Exception exp) {
				exp.printStackTrace();
			}

		}
	}
}
