/*
 * Round-trips one instance of each Element kind (text, newline, image, video, comment, notice)
 * through data streams and then through a RandomAccessFile. all builds the samples and check
 * verifies them by position, so both must keep the same order.
 */
package com.lx.element;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.RandomAccessFile;

import static org.junit.jupiter.api.Assertions.*;

class ElementTest {
	@TempDir
	File dir;

	static Element[] all() {
		EComment c = new EComment();
		c.cmid = 7;
		// A value above 32 bits checks that the uid is stored as a full long.
		c.uid = 1L << 40;
		c.name = "名";
		// A null image name checks that null strings survive the round trip.
		c.imgName = null;
		c.time = 123456789L;
		c.text = "评论";
		return new Element[]{new EText("文本"), new ENewline(), new EImage("a.png"), new EVedio("v.png", "v.mp4"), c,
				new ENotice(3, 99L, "通知")};
	}

	static void check(Element[] back) {
		assertEquals("文本", ((EText) back[0]).text);
		assertInstanceOf(ENewline.class, back[1]);
		assertEquals("a.png", ((EImage) back[2]).imgName);
		assertEquals("v.mp4", ((EVedio) back[3]).vedioName);
		assertEquals("v.png", ((EVedio) back[3]).imgName);
		EComment c = (EComment) back[4];
		assertEquals(7, c.cmid);
		assertEquals(1L << 40, c.uid);
		assertEquals("名", c.name);
		assertNull(c.imgName);
		assertEquals(123456789L, c.time);
		assertEquals("评论", c.text);
		ENotice n = (ENotice) back[5];
		assertEquals(3, n.id);
		assertEquals(99L, n.time);
		assertEquals("通知", n.text);
	}

	@Test
	void everyKindRoundTripsThroughStreamAndFile() throws Exception {
		Element[] src = all();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		for (Element e : src) e.write(dos);
		// An extra byte 42 follows the elements, and the assertion below expects Element.read to
		// give null for it.
		dos.writeByte(42);
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(baos.toByteArray()));
		Element[] back = new Element[src.length];
		for (int i = 0; i < src.length; i++) back[i] = Element.read(dis);
		check(back);
		assertNull(Element.read(dis));

		try (RandomAccessFile ra = new RandomAccessFile(new File(dir, "e.dat"), "rw")) {
			for (Element e : src) e.write(ra);
			// Rewinds so the reads start at the first written element.
			ra.seek(0);
			for (int i = 0; i < src.length; i++) back[i] = Element.read(ra);
			check(back);
		}
	}
}
