package com.lx.service;

import com.lx.pio.Protocol;
import com.lx.pio.Session;
import com.lx.util.TextConfig;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Test helpers: free ports, configs, bounded waits and a protocol that queues what it gets. */
class Net {
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static TextConfig config(String text) {
		TextConfig c = new TextConfig();
		c.unpack(text);
		return c;
	}

	/** A payload for protocol id: the id, then the text. */
	static byte[] payload(int id, String text) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeInt(id);
		dos.writeUTF(text);
		return baos.toByteArray();
	}

	static void waitFor(BooleanSupplier done, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
		assertTrue(done.getAsBoolean(), "condition not met within " + ms + " ms");
	}

	/** Queues each text it receives and keeps its sessions; with a reply id it answers "echo:" + text under that id. */
	static class Queueing implements Protocol {
		final int id;
		final int replyId;
		final BlockingQueue<String> got = new LinkedBlockingQueue<>();
		final Set<Session> sessions = ConcurrentHashMap.newKeySet();

		Queueing(int id, int replyId) {
			this.id = id;
			this.replyId = replyId;
		}

		public int getId() {
			return id;
		}

		public void unpack(DataInputStream dis, Session session) throws Exception {
			String text = dis.readUTF();
			sessions.add(session);
			got.add(text);
			if (replyId != 0) session.sendData(payload(replyId, "echo:" + text));
		}

		String next() throws Exception {
			return got.poll(10, TimeUnit.SECONDS);
		}
	}
}
