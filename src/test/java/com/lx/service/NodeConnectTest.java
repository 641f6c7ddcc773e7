/*
 * Tests connections between AppNode, DomainNode and ServiceProvider instances over local sockets.
 * Each node is configured from text whose [pipe] section lists the peers it knows: a key alone on
 * the listening side, or key, host and port on the dialling side. The helpers start each node and
 * queue its stop in stops, and stopAll runs that queue after every test. Events collects what a
 * node's rebind listener is told, so a test can check the outcome code of a connect. Gate replaces
 * the connect handler on a "gate" node, so a test can make a connect redirect or go unanswered.
 */
package com.lx.service;

import com.lx.pio.PResult;
import com.lx.pio.Session;
import com.lx.pio.pipe.MultiPipeServer;
import com.lx.pio.pipe.SocketPipeServer;
import com.lx.pio.sync.SyncReq;
import com.lx.service.node.AppNode;
import com.lx.service.node.DomainNode;
import com.lx.service.protocol.NRsp_Node_Connect;
import com.lx.service.protocol.PtlConfig;
import com.lx.util.Listener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class NodeConnectTest {
	/**
	 * Shared [root] section. It ends with a newline because the tests append more keys or a [pipe]
	 * section to it.
	 */
	static final String ROOT = "[root]\nverifyCode = v1\nloginTimeout = 20000\n";
	/**
	 * Filled by the helpers in start order and run in that same order by stopAll.
	 */
	List<Runnable> stops = new ArrayList<>();

	/** Records each event the listener is told. */
	static class Events implements Listener {
		/**
		 * An unbounded queue, so onEvent never blocks the node thread that reports. Each entry is
		 * {type, obj}.
		 */
		final BlockingQueue<Object[]> got = new LinkedBlockingQueue<>();

		public void onEvent(int type, Object obj) {
			got.add(new Object[]{type, obj});
		}

		Object[] next() throws Exception {
			// Returns null if no event arrives within 10 s.
			return got.poll(10, TimeUnit.SECONDS);
		}
	}

	/** A peer that answers the connect request with a redirect, or, with no key, never answers. */
	static class Gate extends SyncReq {
		/**
		 * The node the redirect points to. When it is null, unpackData sends nothing, so the
		 * dialler's request can only expire.
		 */
		final PipeKey to;

		Gate(PipeKey to) {
			this.to = to;
		}

		public int getId() {
			// Returns the connect request id, which ties this handler to incoming connect requests
			// once it is added to the gate node.
			return PtlConfig.REQ_NODE_CONNECT;
		}

		public void packData(DataOutputStream dos) {
		}

		public void unpackData(int syncId, long address, DataInputStream dis, Session session) {
			// The reply reuses the request's syncId and address, so the dialling side can match it
			// to its pending request.
			if (to != null) session.sendData(new NRsp_Node_Connect(syncId, address, to).getPackData());
		}
	}

	AppNode appNode(String name, int port, String config) {
		// With port 0 the node gets no SocketPipeServer; such nodes only dial out. Every node in
		// these tests uses domain "d".
		AppNode node = port == 0 ? new AppNode("d", name) : new AppNode("d", name, new SocketPipeServer(port));
		node.setConfig(Net.config(config));
		node.start();
		stops.add(node::stop);
		return node;
	}

	/** Starts node "gate" answering connect requests through ptl; returns its port. */
	int gate(Gate ptl) throws Exception {
		// Picks a free port before the server is built, so the dialler's config can name it.
		int port = Net.freePort();
		AppNode gate = new AppNode("d", "gate", new SocketPipeServer(port));
		gate.setConfig(Net.config(ROOT));
		gate.addDefaultProtocol(ptl);
		gate.start();
		stops.add(gate::stop);
		return port;
	}

	@AfterEach
	void stopAll() {
		stops.forEach(Runnable::run);
	}

	/** hq's listener is told 0 with its session for shop, and data then flows both ways; returns that session. */
	static Session exchange(Session toHq, Events hqEvents) throws Exception {
		// The session must come back open from the dialling side before the accepting side is
		// checked.
		assertNotNull(toHq);
		assertFalse(toHq.isClosed());
		// Event 0 carries hq's side of the new session. Its user name is the dialler's node name.
		Object[] event = hqEvents.next();
		assertEquals(0, event[0]);
		Session toShop = (Session) event[1];
		assertEquals("shop", toShop.getUser().getName());
		// One queueing handler goes on each side's session. By the assertions below, text sent
		// toward hq arrives there and is answered with "echo:" plus the text.
		Net.Queueing atShop = new Net.Queueing(0x300, 0);
		Net.Queueing atHq = new Net.Queueing(0x301, 0x300);
		toHq.install(atShop);
		toShop.install(atHq);
		toHq.sendData(Net.payload(0x301, "x"));
		assertEquals("x", atHq.next());
		assertEquals("echo:x", atShop.next());
		// Checks the other direction: data sent from hq's session reaches shop.
		toShop.sendData(Net.payload(0x300, "y"));
		assertEquals("y", atShop.next());
		return toShop;
	}

	@Test
	void appNodesConnectAndExchangeData() throws Exception {
		int port = Net.freePort();
		// hq listens on port and knows only shop's key. shop's entry for hq adds a host and port,
		// so shop is the side that dials.
		AppNode hq = appNode("hq", port, ROOT + "[pipe]\nshop = k1\n");
		Events hqEvents = new Events();
		// Registered before shop exists, so the accept event cannot be missed.
		hq.setRebindNodePipeListener(hqEvents);
		AppNode shop = appNode("shop", 0, ROOT + "[pipe]\nhq = k1,127.0.0.1," + port + "\n");

		Session toHq = shop.getNodePipe("hq", true);
		Session toShop = exchange(toHq, hqEvents);
		// A second lookup returns the session already open rather than a new one.
		assertSame(toHq, shop.getNodePipe("hq", true));

		// stop closes node sessions too, the dialled one and the accepted one.
		shop.stop();
		assertTrue(toHq.isClosed());
		hq.stop();
		assertTrue(toShop.isClosed());
	}

	@Test
	void nodesConnectWithoutAVerifyCode() throws Exception {
		// Same root section, but with no verifyCode line.
		String root = "[root]\nloginTimeout = 20000\n";
		int port = Net.freePort();
		// hq lists two keys: k1 for shop and k2 for sp.
		appNode("hq", port, root + "[pipe]\nshop = k1\nsp = k2\n");
		AppNode shop = appNode("shop", 0, root + "[pipe]\nhq = k1,127.0.0.1," + port + "\n");
		assertNotNull(shop.getNodePipe("hq", true));

		ServiceProvider sp = new ServiceProvider();
		// ServiceProvider is set up through setters, not the constructors the helpers use.
		sp.setMultiPipeServer(new MultiPipeServer(null));
		sp.setName("sp");
		sp.setConfig(Net.config(root + "[pipe]\nhq = k2,127.0.0.1," + port + "\n"));
		sp.start();
		stops.add(sp::stop);
		assertNotNull(sp.getNodePipe("hq", true));
	}

	@Test
	void wrongKeyIsRefused() throws Exception {
		int port = Net.freePort();
		// A peer that closes first is seen by hq's unblocking route only as silence: a short
		// checkPeroid bounds that wait.
		AppNode hq = appNode("hq", port, ROOT + "checkPeroid = 300\n[pipe]\nshop = k1\n");
		// The key "bad" does not match hq's k1 for shop.
		AppNode shop = appNode("shop", 0, ROOT + "[pipe]\nhq = bad,127.0.0.1," + port + "\n");
		Events shopEvents = new Events();
		shop.setRebindNodePipeListener(shopEvents);

		assertNull(shop.getNodePipe("hq", true));
		// A refused connect gives null and event 1, whose object is hq's refusal text.
		Object[] event = shopEvents.next();
		assertEquals(1, event[0]);
		assertEquals("用户/密码错误！", event[1]);
		// Waits until hq has dropped the refused connection.
		Net.waitFor(() -> hq.getPipeServer().getPipCount() == 0, 10000);
	}

	@Test
	void redirectConnectsToTheGivenNode() throws Exception {
		int hqPort = Net.freePort();
		appNode("hq", hqPort, ROOT + "[pipe]\nshop = k1\n");
		// The target is filled with host and port, so the gate's reply tells shop where to
		// connect.
		PipeKey to = new PipeKey("hq", "k1");
		to.host = "127.0.0.1";
		to.port = hqPort;
		int gatePort = gate(new Gate(to));
		// shop knows only the gate, not hq.
		AppNode shop = appNode("shop", 0, ROOT + "[pipe]\ngate = kg,127.0.0.1," + gatePort + "\n");

		Session s = shop.getNodePipe("gate", true);
		assertNotNull(s);
		// Looking the session up by the redirect target's key yields the same session that the
		// "gate" lookup returned.
		assertSame(s, shop.getNodePipe(to, false));
	}

	@Test
	void unansweredConnectTimesOut() throws Exception {
		int gatePort = gate(new Gate(null));
		AppNode shop = appNode("shop", 0, ROOT + "[pipe]\ngate = kg,127.0.0.1," + gatePort + "\n");
		Events shopEvents = new Events();
		shop.setRebindNodePipeListener(shopEvents);

		// The expire period is static, so it is shortened for this test only and restored in
		// finally, even when the assertion fails.
		int saved = Service.SERVER_REQ_EXPIRE_PERIOD;
		Service.SERVER_REQ_EXPIRE_PERIOD = 500;
		try {
			assertNull(shop.getNodePipe("gate", true));
		} finally {
			Service.SERVER_REQ_EXPIRE_PERIOD = saved;
		}
		int code = (Integer) shopEvents.next()[0];
		// The outcome must be neither 0, the success code, nor 1, the refusal code seen above, nor
		// 2.
		assertTrue(code != 0 && code != 1 && code != 2, "code " + code);
	}

	DomainNode domainNode(String name, int port, String config) {
		// DomainNode takes its name through setName, not the constructor.
		DomainNode node = port == 0 ? new DomainNode("d") : new DomainNode("d", new SocketPipeServer(port));
		node.setName(name);
		node.setConfig(Net.config(config));
		node.start();
		stops.add(node::stop);
		return node;
	}

	@Test
	void domainNodesConnectOrRefuse() throws Exception {
		int port = Net.freePort();
		// shop2's key is k2, but shop2 dials with "bad" and is refused.
		DomainNode hq = domainNode("hq", port, ROOT + "[pipe]\nshop = k1\nshop2 = k2\n");
		Events hqEvents = new Events();
		hq.setRebindNodePipeListener(hqEvents);
		DomainNode shop = domainNode("shop", 0, ROOT + "[pipe]\nhq = k1,127.0.0.1," + port + "\n");
		Session toHq = shop.getNodePipe("hq", true);
		exchange(toHq, hqEvents);
		shop.stop();
		assertTrue(toHq.isClosed());

		DomainNode shop2 = domainNode("shop2", 0, ROOT + "[pipe]\nhq = bad,127.0.0.1," + port + "\n");
		Events shop2Events = new Events();
		shop2.setRebindNodePipeListener(shop2Events);
		assertNull(shop2.getNodePipe("hq", true));
		assertEquals(1, shop2Events.next()[0]);
	}

	@Test
	void workersAreServedWhileAConnectWaits() throws Exception {
		int gatePort = gate(new Gate(null));
		DomainNode shop = domainNode("shop", 0, ROOT + "[pipe]\ngate = kg,127.0.0.1," + gatePort + "\n");
		int saved = NodeService.SERVER_REQ_EXPIRE_PERIOD;
		// A 3000 ms expire period keeps the connect to the silent gate pending long enough to
		// test.
		NodeService.SERVER_REQ_EXPIRE_PERIOD = 3000;
		Thread connect = new Thread(() -> shop.getNodePipe("gate", true));
		try {
			connect.start();
			// One node session on shop means the connect has started and is waiting for the gate's
			// answer.
			Net.waitFor(() -> shop.nodeSessions.getCount() == 1, 10000);
			long start = System.currentTimeMillis();
			shop.getNextTask();
			// 1500 ms is half the expire period, so a getNextTask held up by the pending connect
			// would fail here.
			assertTrue(System.currentTimeMillis() - start < 1500, "getNextTask waited for the handshake");
		} finally {
			// Joins first, so the connect finishes before the static period is restored.
			connect.join(10000);
			NodeService.SERVER_REQ_EXPIRE_PERIOD = saved;
		}
	}
}
