import com.lx.pio.Protocol;
import com.lx.pio.Session;
import com.lx.pio.pipe.SocketPipeServer;
import com.lx.service.node.AppNode;
import com.lx.service.node.DomainNode;
import com.lx.util.TextConfig;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts a DomainNode "hq" on 127.0.0.1 at the given port and an AppNode "shop" that connects to
 * it with a shared key, then sends each word to hq, which echoes it back.
 * Run after the build: java -cp target/classes examples/NodeExample.java 9000 hello world
 */
public class NodeExample {
	static final int ECHO = 0x500;		// shop -> hq
	static final int REPLY = 0x501;		// hq -> shop

	static byte[] payload(int id, String text) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeInt(id);
		dos.writeUTF(text);
		return baos.toByteArray();
	}

	static TextConfig config(String text) {
		TextConfig config = new TextConfig();
		config.unpack(text);
		return config;
	}

	/** hq's side: answers each word under REPLY. */
	static class Echo implements Protocol {
		public int getId() {
			return ECHO;
		}

		public void unpack(DataInputStream dis, Session session) throws Exception {
			session.sendData(payload(REPLY, dis.readUTF()));
		}
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);

		DomainNode hq = new DomainNode("example", new SocketPipeServer(port));
		hq.setName("hq");
		hq.setConfig(config("[root]\nverifyCode = example\n[pipe]\nshop = secret\n"));
		hq.setRebindNodePipeListener((type, obj) -> {
			if (type == 0) ((Session) obj).install(new Echo());
		});
		hq.start();

		AppNode shop = new AppNode("example", "shop");
		shop.setConfig(config("[root]\nverifyCode = example\n[pipe]\nhq = secret,127.0.0.1," + port + "\n"));
		shop.start();
		Session toHq = shop.getNodePipe("hq", true);

		CountDownLatch replies = new CountDownLatch(args.length - 1);
		toHq.install(new Protocol() {
			public int getId() {
				return REPLY;
			}

			public void unpack(DataInputStream dis, Session session) throws Exception {
				System.out.println("hq echoed: " + dis.readUTF());
				replies.countDown();
			}
		});
		for (int i = 1; i < args.length; i++) toHq.sendData(payload(ECHO, args[i]));
		boolean all = replies.await(10, TimeUnit.SECONDS);

		shop.stop();
		hq.stop();
		System.exit(all ? 0 : 1);
	}
}
