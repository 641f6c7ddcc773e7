/*
 * Tests the two loggers. Log, once started, writes both its own lines and plain System.out output
 * into a file named for today's date in the given folder; stopping it must leave the console
 * streams as they were. Log1 writes only messages whose level is at or under its out level, in a
 * chosen charset. Both keep static state, so restore stops them and puts the console back after
 * each test.
 */
package com.lx.util;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.jupiter.api.Assertions.*;

class LogTest {
	@TempDir
	File dir;
	/**
	 * Saved when the test instance is built, before any test redirects the console.
	 */
	PrintStream out = System.out, err = System.err;

	@AfterEach
	void restore() {
		Log.stopLog();
		Log1.setOutEnable(false);
		System.setOut(out);
		System.setErr(err);
	}

	String today() {
		GregorianCalendar gc = new GregorianCalendar();
		// Calendar months start at 0, hence the +1. For example, 3 May 2026 gives 20260503, so the
		// file is "20260503.log".
		int date = gc.get(Calendar.YEAR) * 10000 + (gc.get(Calendar.MONTH) + 1) * 100 + gc.get(Calendar.DAY_OF_MONTH);
		return date + ".log";
	}

	@Test
	void logWritesOutputIntoTodaysFile() throws Exception {
		Log.startLog(dir.getPath() + File.separator);
		Log.println("hello log");
		System.out.println("plain out");
		// Saves before reading, so buffered text is in the file.
		Log.save();
		String text = new String(Files.readAllBytes(new File(dir, today()).toPath()), "utf-8");
		assertTrue(text.contains("hello log"), text);
		assertTrue(text.contains("plain out"), text);
	}

	@Test
	void stoppedLogGivesTheConsoleBack() throws Exception {
		Log.startLog(dir.getPath() + File.separator);
		Log.stopLog();
		// Past the log thread's 10 s sleep, after which it used to redirect the console again.
		Thread.sleep(11500);
		assertSame(out, System.out);
		assertSame(err, System.err);
	}

	@Test
	void log1WritesLevelsUpToOutLevel() throws Exception {
		Log1.setOutEnable(true);
		Log1.setOutLevel(5);
		Log1.setDefaultLogFile(dir.getPath() + File.separator, "GBK");
		// Level 5 equals the out level and is kept; level 6 is above it and is dropped.
		Log1.println("保留", 5);
		Log1.println("丢弃", 6);
		Log1.getInstance().close();
		String text = new String(Files.readAllBytes(new File(dir, today()).toPath()), "GBK");
		assertTrue(text.contains("保留"), text);
		assertFalse(text.contains("丢弃"), text);
		// The out level is raised so the next message is not filtered out before the file is
		// tried.
		Log1.setOutLevel(99);

		// A file that cannot be opened loses the message but does not throw.
		Log1.setDefaultLogFile(new File(dir, "missing").getPath() + File.separator);
		assertDoesNotThrow(() -> Log1.println("lost"));
	}
}
