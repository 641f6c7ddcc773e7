/*
 * Tests Tools helpers: string and int encoding, hex, time periods, version numbers, date checks,
 * file copy, MD5, folder deletion and an HTTP post.
 */
package com.lx.util;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

class ToolsTest {
	@TempDir
	File dir;

	@Test
	void stringsAndNumbers() throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		Tools.writeUTF(dos, null);
		Tools.writeUTF(dos, "");
		Tools.writeUTF(dos, "中文");
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(baos.toByteArray()));
		// Both null and "" read back as null.
		assertNull(Tools.readUTF(dis));
		assertNull(Tools.readUTF(dis));
		assertEquals("中文", Tools.readUTF(dis));

		// Encoding and decoding with the same key returns the original number.
		assertEquals(12345, Tools.decodeInt(Tools.encodeInt(12345, 987654321), 987654321));
		assertEquals("007", Tools.formatString("7", 3, '0'));
		// A string longer than the width is kept whole, not cut.
		assertEquals("1234", Tools.formatString("1234", 3, '0'));

		byte[] bs = {0x0A, (byte) 0xFF, 0, 0x7f};
		// Two upper-case hex digits per byte, with leading zeros kept.
		assertEquals("0AFF007F", Tools.bytesToString(bs));
		assertArrayEquals(bs, Tools.stringToBytes("0AFF007F"));

		long s = 1000, m = 60 * s, h = 60 * m, d = 24 * h;
		// Units d/h/m/s or 天/小时/分/秒 are summed in ms. A bare number counts as seconds: "90" gives
		// 90 000.
		assertEquals(4 * d + 5 * h + 6 * m + 7 * s, Tools.stringToTimePeriod("4d5h6m7s"));
		assertEquals(3 * d + 11 * h + 22 * m + 39 * s, Tools.stringToTimePeriod("3天11小时22分39秒"));
		assertEquals(90 * s, Tools.stringToTimePeriod("90"));

		// One byte per part: 1.2.3 gives 0x010203.
		assertEquals(0x010203, Tools.getVersionStrToInt("1.2.3"));
		assertEquals("1.2.3", Tools.getVersionIntToStr(0x010203));
	}

	@Test
	void sameDayAndMonth() {
		// Calendar month 4 is May. c shares a's month but not its day. e has the same month number
		// in another year, so it is not the same month.
		long a = new GregorianCalendar(2026, 4, 3, 1, 0).getTimeInMillis();
		long b = new GregorianCalendar(2026, 4, 3, 23, 0).getTimeInMillis();
		long c = new GregorianCalendar(2026, 4, 20, 1, 0).getTimeInMillis();
		long e = new GregorianCalendar(2025, 4, 3, 1, 0).getTimeInMillis();
		assertTrue(Tools.isSameDay(a, b));
		assertFalse(Tools.isSameDay(a, c));
		assertTrue(Tools.isSameMoth(a, c));
		assertFalse(Tools.isSameMoth(a, e));
	}

	@Test
	void filesCopyHashAndDelete() throws Exception {
		File src = new File(dir, "src.bin");
		// The length is not a multiple of 1 KiB, so the copy must handle a partial last chunk.
		byte[] data = new byte[3 * 1024 * 1024 + 7];
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
		Files.write(src.toPath(), data);
		File des = new File(dir, "des.bin");
		Tools.copy(src, des);
		assertArrayEquals(data, Files.readAllBytes(des.toPath()));
		assertEquals(Tools.getMD5(src), Tools.getMD5(des));
		// Checks the digest against the known MD5 of "abc" in lower-case hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", md5Of("abc"));

		File tree = new File(dir, "tree");
		new File(tree, "a/b").mkdirs();
		Files.write(new File(tree, "a/b/f.txt").toPath(), data);
		Files.write(new File(tree, "g.txt").toPath(), data);
		// Deletes nested, non-empty folders.
		Tools.deleteFolder(tree.getPath());
		assertFalse(tree.exists());
	}

	String md5Of(String text) throws Exception {
		File f = new File(dir, "md5.txt");
		Files.write(f.toPath(), text.getBytes("utf-8"));
		return Tools.getMD5(f);
	}

	@Test
	void postHttpSendsHexAndReturnsTheReply() throws Exception {
		// Port 0 lets the system choose, and the handler records the request body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		AtomicReference<String> body = new AtomicReference<>();
		server.createContext("/p", ex -> {
			body.set(new String(ex.getRequestBody().readAllBytes(), "utf-8"));
			byte[] reply = "好的".getBytes("utf-8");
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/p";
			assertEquals("好的", Tools.postHttp(url, "a=中"));
			// The request body is the hex of the text's UTF-8 bytes, and the reply is decoded as
			// UTF-8.
			assertEquals(Tools.bytesToString("a=中".getBytes("utf-8")), body.get());
		} finally {
			server.stop(0);
		}
	}
}
