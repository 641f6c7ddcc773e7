/*
 * Exercises the static EObject registry with Msg as a prototype. The test registers type codes,
 * writes an object and reads it back as a fresh instance built by the prototype's getInstance,
 * then unregisters the codes.
 */
package com.lx.lang;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.RandomAccessFile;

import static org.junit.jupiter.api.Assertions.*;

class EObjectTest {
	/** A caller's prototype: a text under a type code. */
	static class Msg extends EObject {
		final int type;
		String text;

		Msg(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}

		public EObject getInstance() {
			return new Msg(type);
		}

		public void unpack(DataInputStream dis) throws Exception {
			text = readUTF(dis);
		}

		public void pack(DataOutputStream dos) throws Exception {
			writeUTF(dos, text);
		}

		public void unpack(RandomAccessFile ra) throws Exception {
			text = readUTF(ra);
		}

		public void pack(RandomAccessFile ra) throws Exception {
			writeUTF(ra, text);
		}
	}

	@Test
	void registeredPrototypesReadTypedObjectsBack() throws Exception {
		Msg proto = new Msg(700);
		// register gives 0 for a new type code and 1 when that code is already taken, even by a
		// different instance.
		assertEquals(0, EObject.register(proto));
		assertEquals(1, EObject.register(new Msg(700)));
		assertEquals(0, EObject.register(new Msg(701)));

		Msg m = new Msg(700);
		m.text = "hi";
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		m.write(new DataOutputStream(baos));
		EObject back = EObject.read(new DataInputStream(new ByteArrayInputStream(baos.toByteArray())));
		assertInstanceOf(Msg.class, back);
		// read builds a new object through the registered prototype rather than handing back the
		// prototype itself.
		assertNotSame(proto, back);
		assertEquals(700, back.getType());
		assertEquals("hi", ((Msg) back).text);

		assertEquals(0, EObject.logout(700));
		// logout gives 0 when it removes a type and -1 when none is registered. After that, the
		// same bytes read back as null.
		assertEquals(-1, EObject.logout(700));
		assertNull(EObject.read(new DataInputStream(new ByteArrayInputStream(baos.toByteArray()))));
		assertNotNull(EObject.getInstance(701));
		// Removes 701 as well, so the static registry does not carry it into other tests.
		EObject.logout(701);
	}
}
