package com.lx.service;

import com.lx.pio.pipe.SocketPipeServer;
import com.lx.service.node.AppNode;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ClientServiceTest {
	AppNode node;
	int port;
	Net.Queueing serverPtl = new Net.Queueing(0x100, 0x200);

	void startNode(String root) throws Exception {
		port = Net.freePort();
		node = new AppNode("d", "app", new SocketPipeServer(port));
		node.setConfig(Net.config("[root]\nverifyCode = v1\n" + root));
		node.addDefaultProtocol(serverPtl);
		node.start();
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
		client.install(clientPtl);
		client.start();
		for (String s : new String[]{"a", "b", "c"}) client.sendData(Net.payload(0x100, s));
		assertEquals("a", serverPtl.next());
		assertEquals("b", serverPtl.next());
		assertEquals("c", serverPtl.next());
		assertEquals("echo:a", clientPtl.next());
		assertEquals("echo:b", clientPtl.next());
		assertEquals("echo:c", clientPtl.next());
		client.close();
	}

	@Test
	void wrongVerifyCodeClosesTheLink() throws Exception {
		startNode("");
		Client client = new Client("127.0.0.1", port, "xx");
		client.start();
		Net.waitFor(client::isClosed, 10000);
	}
}
