/*
 * Checks that SyncLockManager.request hands out distinct sync ids when four threads each send 5000
 * requests through one session. Recording overrides sendData to keep the id from each buffer
 * instead of writing anything.
 */
package com.lx.pio.sync;

import com.lx.pio.Session;
import org.junit.jupiter.api.Test;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SyncLockManagerTest {
	/** Keeps the sync id of each request it is asked to send. */
	static class Recording extends Session {
		final Set<Integer> ids = ConcurrentHashMap.newKeySet();

		public int sendData(byte[] b) {
			// Offset 4 skips the 4-byte protocol id and lands on the sync id, as in SyncProtocol's
			// layout.
			ids.add(ByteBuffer.wrap(b).getInt(4));
			return 0;
		}
	}

	static class Req extends SyncReq {
		public int getId() {
			return 0x7001;
		}

		public void packData(DataOutputStream dos) {
		}

		public void unpackData(int syncId, long address, DataInputStream dis, Session session) {
		}
	}

	@Test
	void concurrentRequestsGetDistinctIds() throws Exception {
		Recording session = new Recording();
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread(() -> {
				try {
					for (int i = 0; i < 5000; i++) SyncLockManager.getInstance().request(new Req(), session, 0);
				} catch (Exception exp) {
					throw new RuntimeException(exp);
				}
			});
			threads[t].start();
		}
		for (Thread t : threads) t.join(30000);
		// 4 × 5000 = 20000 distinct ids are expected, and any duplicate makes the set smaller.
		assertEquals(threads.length * 5000, session.ids.size());
	}
}
