/*
 * Integration tests over loopback sockets for AppNode, Client, SocketPipeServer and
 * ServiceProvider. startNode binds an AppNode to a free port with verify code v1 and a Queueing
 * protocol on 0x100 that echoes under 0x200. Each test checks one behaviour: echo flow, a wrong
 * code, login timeout, send-and-close, keep-alive marks, send throttling, or that stopping a node
 * or pipe server closes its sessions and pipes.
 */
package com.lx.service;

import com.lx.pio.Pipe;
import com.lx.pio.Session;
import com.lx.pio.pipe.MultiPipeServer;
import com.lx.pio.pipe.SocketPipeServer;
import com.lx.service.node.AppNode;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class ClientServiceTest {
	AppNode node;
	int port;
	/**
	 * Records every server-side session it receives, so the stop tests can later check that each
	 * one is closed.
	 */
	Net.Queueing serverPtl = new Net.Queueing(0x100, 0x200);

	void startNode(String root) throws Exception {
		port = Net.freePort();
		node = new AppNode("d", "app", new SocketPipeServer(port));
		node.setConfig(Net.config("[root]\nverifyCode = v1\n" + root));
		node.addDefaultProtocol(serverPtl);
		node.start();
	}

	Client client(int port, String code) throws Exception {
		Client client = new Client("127.0.0.1", port, code);
		client.start();
		return client;
	}

	@AfterEach
	void stop() {
		if (node != null) node.stop();
	}

	@Test
	void clientSendsAndReceivesThroughProtocols() throws Exception {
		startNode("loginTimeout = 20000\n");
		Client client = new Client("127.0.0.1", port, "v1");
		Net.Queueing clientPtl = new Net.Queueing(0x200, 0);
		// The reply protocol is installed before start, ahead of any echoes.
		client.install(clientPtl);
		client.start();
		for (String s : new String[]{"a", "b", "c"}) client.sendData(Net.payload(0x100, s));
		assertEquals("a", serverPtl.next());
		assertEquals("b", serverPtl.next());
		assertEquals("c", serverPtl.next());
		// Echoes arrive in send order, each prefixed with "echo:" by Queueing.
		assertEquals("echo:a", clientPtl.next());
		assertEquals("echo:b", clientPtl.next());
		assertEquals("echo:c", clientPtl.next());
		client.close();
	}

	@Test
	void wrongVerifyCodeClosesTheLink() throws Exception {
		startNode("");
		Client client = client(port, "xx");
		// Only closure is checked: the code "xx" must make the node drop the link within 10
		// seconds.
		Net.waitFor(client::isClosed, 10000);
	}

	@Test
	void sessionThatNeverLogsInIsClosed() throws Exception {
		// With a 300 ms loginTimeout, a client that connects but never logs in must be closed by
		// the node.
		startNode("loginTimeout = 300\n");
		Client client = client(port, "v1");
		Net.waitFor(client::isClosed, 10000);
	}

	@Test
	void sendDataAndCloseClosesOnceAcknowledged() throws Exception {
		startNode("loginTimeout = 20000\n");
		Client client = client(port, "v1");
		// The payload must still reach the server before the link closes.
		client.sendDataAndClose(Net.payload(0x100, "last"));
		assertEquals("last", serverPtl.next());
		Net.waitFor(client::isClosed, 10000);
	}

	@Test
	void marksKeepAnIdleLinkAndSilenceExpiresIt() throws Exception {
		// A checkPeroid of 200 ms against a 1500 ms sleep spans several periods, so marks from the
		// idle client must keep both ends open.
		startNode("loginTimeout = 20000\ncheckPeroid = 200\n");
		Client client = client(port, "v1");
		client.sendData(Net.payload(0x100, "hi"));
		assertEquals("hi", serverPtl.next());
		Thread.sleep(1500);
		assertFalse(client.isClosed());
		assertFalse(serverPtl.sessions.iterator().next().isClosed());

		// A raw socket sends only the verify code and then stays silent. Reading to end-of-stream
		// measures how long the node waits before dropping it, which must be at least 500 ms.
		try (Socket silent = new Socket("127.0.0.1", port)) {
			silent.setSoTimeout(10000);
			silent.getOutputStream().write("v1".getBytes("utf-8"));
			long start = System.currentTimeMillis();
			InputStream in = silent.getInputStream();
			while (in.read() >= 0) ;
			assertTrue(System.currentTimeMillis() - start >= 500);
		}
		// Dropping the silent connection must not affect the active client.
		assertFalse(client.isClosed());
		client.close();
	}

	@Test
	void sendingIsThrottledPerPeriod() throws Exception {
		startNode("loginTimeout = 20000\n");
		Client client = client(port, "v1");
		long start = System.currentTimeMillis();
		for (int i = 0; i < 12; i++) client.sendData(Net.payload(0x100, "m" + i));
		for (int i = 0; i < 12; i++) assertEquals("m" + i, serverPtl.next());
		// Delivering 12 messages must take at least 900 ms, which shows sends are held back per
		// period.
		assertTrue(System.currentTimeMillis() - start >= 900);
		client.close();
	}

	@Test
	void stopClosesEverySession() throws Exception {
		startNode("loginTimeout = 20000\n");
		for (int i = 0; i < 3; i++) client(port, "v1").sendData(Net.payload(0x100, "c" + i));
		for (int i = 0; i < 3; i++) assertNotNull(serverPtl.next());
		node.stop();
		for (Session s : serverPtl.sessions) assertTrue(s.isClosed());
	}

	@Test
	void pipeServerCloseClosesEveryPipe() throws Exception {
		port = Net.freePort();
		List<Pipe> pipes = new CopyOnWriteArrayList<>();
		// The binder returns the result of List.add, which is true, so the server keeps each pipe
		// open.
		SocketPipeServer server = new SocketPipeServer(port, p -> pipes.add(p));
		server.start();
		List<Socket> sockets = new ArrayList<>();
		for (int i = 0; i < 3; i++) sockets.add(new Socket("127.0.0.1", port));
		// Waits until all three accepted pipes are counted before closing.
		Net.waitFor(() -> server.getPipCount() == 3, 10000);
		server.close();
		for (Pipe p : pipes) assertTrue(p.isClosed());
		// Closing must also empty the server's pipe list, not just close the pipes.
		assertEquals(0, server.getPipCount());
		for (Socket s : sockets) s.close();
	}

	@Test
	void serviceProviderServesSeveralPortsAndConnectsToANode() throws Exception {
		// The node's [pipe] section accepts "sp" with key k1, the key sp uses in its own [pipe]
		// entry for "app".
		startNode("loginTimeout = 20000\n[pipe]\nsp = k1\n");
		int port1 = Net.freePort(), port2 = Net.freePort();
		ServiceProvider sp = new ServiceProvider();
		// One ServiceProvider listens on two ports through a MultiPipeServer.
		MultiPipeServer mps = new MultiPipeServer(null);
		mps.addPipeServer(new SocketPipeServer(port1));
		mps.addPipeServer(new SocketPipeServer(port2));
		sp.setMultiPipeServer(mps);
		sp.setName("sp");
		sp.setConfig(Net.config("[root]\nverifyCode = v1\nloginTimeout = 20000\n[pipe]\napp = k1,127.0.0.1," + port + "\n"));
		Net.Queueing spPtl = new Net.Queueing(0x100, 0);
		sp.addDefaultProtocol(spPtl);
		sp.start();
		Session toApp;
		try {
			client(port1, "v1").sendData(Net.payload(0x100, "p1"));
			client(port2, "v1").sendData(Net.payload(0x100, "p2"));
			// The two clients race, so the order of arrival is free.
			assertEquals(Set.of("p1", "p2"), Set.of(spPtl.next(), spPtl.next()));
			toApp = sp.getNodePipe("app", true);
			assertNotNull(toApp);
		} finally {
			sp.stop();
		}
		// Each port's client gives sp its own session, and stopping sp must close both of them as
		// well as the link to app.
		assertEquals(2, spPtl.sessions.size());
		for (Session s : spPtl.sessions) assertTrue(s.isClosed());
		assertTrue(toApp.isClosed());
	}
}
