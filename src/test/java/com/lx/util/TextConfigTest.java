/*
 * Tests TextConfig loading section files, with or without a UTF-8 byte-order mark or a ";charset="
 * suffix, and saving them back. It also tests StringCommand parsing a command with name=value
 * parameters and reparsing its own toString.
 */
package com.lx.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class TextConfigTest {
	@TempDir
	File dir;

	/**
	 * By checkLoaded, values are trimmed, split at the first '=', continued by a line starting
	 * with '+', and read as null when blank. The // line adds no block.
	 */
	static final String TEXT = "// a comment\n[root]\nverifyCode = abc \nurl = a=b\n+c\nblank =  \n[pipe]\nhq = k1,127.0.0.1,9000\n";

	void checkLoaded(TextConfig c) {
		assertEquals("abc", c.getValue("root", "verifyCode"));
		assertEquals("a=bc", c.getValue("root", "url"));
		assertNull(c.getValue("root", "blank"));
		assertNull(c.getValue("root", "missing"));
		assertNull(c.getValue("nothing", "url"));
		assertEquals("k1,127.0.0.1,9000", c.getValue("pipe", "hq"));
	}

	@Test
	void loadsBomAndCharsetFilesAndSavesBack() throws Exception {
		File bom = new File(dir, "bom.cfg");
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		// The UTF-8 byte-order mark comes before the text. The first block still parses, so the
		// loader skips it.
		bs.write(new byte[]{(byte) 0xef, (byte) 0xbb, (byte) 0xbf});
		bs.write(TEXT.getBytes("utf-8"));
		Files.write(bom.toPath(), bs.toByteArray());
		TextConfig c = new TextConfig(bom.getPath());
		checkLoaded(c);
		// Two blocks, root and pipe.
		assertEquals(2, c.getBlockSize());

		File gbk = new File(dir, "gbk.cfg");
		Files.write(gbk.toPath(), (TEXT + "[名字]\n城市 = 深圳\n").getBytes("GBK"));
		// The charset is given after ';' in the path.
		TextConfig g = new TextConfig(gbk.getPath() + ";charset=GBK");
		checkLoaded(g);
		assertEquals("深圳", g.getValue("名字", "城市"));

		g.setParam("root", "verifyCode", "xyz");
		File saved = new File(dir, "saved.cfg");
		g.save(saved.getPath());
		// The saved file is reloaded with no charset suffix and still yields the Chinese section,
		// key and value.
		TextConfig back = new TextConfig(saved.getPath());
		assertEquals("xyz", back.getValue("root", "verifyCode"));
		assertEquals("a=bc", back.getValue("root", "url"));
		assertEquals("深圳", back.getValue("名字", "城市"));
		assertEquals("k1,127.0.0.1,9000", back.getValue("pipe", "hq"));

		File empty = new File(dir, "empty.cfg");
		new TextConfig().save(empty.getPath());
		// An empty config writes zero bytes and reloads with no blocks.
		assertEquals(0, empty.length());
		assertEquals(0, new TextConfig(empty.getPath()).getBlockSize());
	}

	@Test
	void stringCommandParsesAndPrints() {
		// The command name comes first, and a parameter is split at its first '=', so b keeps
		// "x=y".
		StringCommand sc = StringCommand.getStringCommand("play; a=1; b=x=y", ";", ";");
		assertEquals("play", sc.getComand());
		assertEquals("1", sc.getParam("a"));
		assertEquals("x=y", sc.getParam("b"));
		// Whitespace-only input gives null.
		assertNull(StringCommand.getStringCommand("  ", ";", ";"));

		StringCommand back = StringCommand.getStringCommand(sc.toString(), ";", ";");
		assertEquals("play", back.getComand());
		assertEquals("1", back.getParam("a"));
		assertEquals("x=y", back.getParam("b"));
		assertEquals(2, back.getParams().length);
	}
}
