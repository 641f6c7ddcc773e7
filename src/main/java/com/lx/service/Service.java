/*
 * Service accepts incoming pipes from a PipeServer, wraps each one in a Session with a login
 * deadline and installed protocols, and hands the route's tasks to a worker Manager. getNextTask
 * and report move each task between a free chain and a processing chain. A session that presents a
 * matching pipe name and key through rebindNodePipe leaves the ordinary sessions chain and joins
 * nodeSessions. getNodePipe finds or dials such node sessions, and createNodePipe sends the
 * connect request and follows redirects. start launches the pipe server, the workers and a thread
 * that closes expired sessions until stop clears beActived.
 */
package com.lx.service;

import com.lx.pio.PResult;
import com.lx.pio.Pipe;
import com.lx.pio.Protocol;
import com.lx.pio.Route;
import com.lx.pio.Session;
import com.lx.pio.pipe.PipeBinder;
import com.lx.pio.pipe.PipeServer;
import com.lx.pio.sync.SyncLockManager;
import com.lx.service.protocol.NReq_Node_Connect;
import com.lx.service.protocol.NRsp_Node_Connect;
import com.lx.util.Chain;
import com.lx.util.Listener;
import com.lx.util.Log;
import com.lx.util.Node;
import com.lx.util.StringCombine;
import com.lx.util.TextConfig;
import com.lx.work.Manager;
import com.lx.work.Task;
import com.lx.work.Workshop;

public class Service implements PipeBinder,Workshop,Runnable
{
	String name;
	String subName;
	String domainName;
	int domainId;

	public static final int TYPE_APP = 1;
	public static final int TYPE_DOMAIN = 2;

	int type = TYPE_APP;

	//config:
	//[pipe] node name -> pipe parameters (parsed by PipeKey.createPipKey)
	//[root] verifyCode, receiveMode ("1" for single mode), checkPeroid, loginTimeout
	
	TextConfig config = new TextConfig();

	PipeServer pipeServer;

	/**
	 * Built with this service as its Workshop; getNextTask and report are the Workshop calls it
	 * makes.
	 */
	Manager workerManager = new Manager(this);

	/**
	 * Ordinary sessions from bind; run scans only this chain for expiry, and a node login unlinks
	 * a session from it.
	 */
	Chain sessions = new Chain();
	/**
	 * Each session here carries a NodeUser whose name the lookups compare.
	 */
	protected Chain nodeSessions = new Chain();

	/**
	 * Tasks waiting for a worker; each task's markPos points at its node so it can be unlinked
	 * directly.
	 */
	Chain freeTasks = new Chain();
	
	Chain processingTasks = new Chain();

	Thread myThread;

	/**
	 * Milliseconds between expiry scans in run.
	 */
	int sleepTime = 1000;

	/**
	 * Loop flag for run; stop clears it, so the thread ends after its current sleep.
	 */
	boolean beActived = false;

	Chain defaultProtocols = new Chain();
	/**
	 * These three limits are applied only to node routes, in rebindNodePipe and createNodePipe,
	 * not to sessions from bind.
	 */
	int maxReceiveNumPerPeriod = 1000;
	int maxStorehouseSize = 10000;
	int maxDeliverPerTime = 1024*1024;
	
	/**
	 * Installed on every bound session and every dialled client, before any default protocol.
	 */
	Protocol nodeProtocols[] = {
		new NReq_Node_Connect(this),
		new NRsp_Node_Connect(this),
	};
	
	/**
	 * Used when loginTimeout is absent or not a number: 60000 ms.
	 */
	public static final int SESSION_UNLOGIN_TIMEOUT_DEFAULT = 60*1000;
	/**
	 * How long createNodePipe waits for the connect response: 30000 ms.
	 */
	public static int SERVER_REQ_EXPIRE_PERIOD = 30*1000;

	Listener rebindListener;

	public Service()
	{
	}

	public Service(PipeServer pipeServer)
	{
		this.pipeServer = pipeServer;
	}

	public void setPipeServer(PipeServer pipeServer)
	{
		this.pipeServer = pipeServer;
	}

	public PipeServer getPipeServer()
	{
		return pipeServer;
	}

	public Manager getWorkerManager()
	{
		return workerManager;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setSubName(String name)
	{
		this.subName = name;
	}

	public String getSubName()
	{
		return subName;
	}

	/**
	 * With name "a" and subName "b" this gives "a.b"; a null or blank subName gives just name.
	 */
	public String getFullName()
	{
		if (subName == null || subName.trim().equals("")) {
			return name;
		} else {
			return StringCombine.combine(new String[]{name, ".", subName});
		}
	}

	public void setDomainName(String domainName)
	{
		this.domainName = domainName;
	}

	public String getDomainName()
	{
		return domainName;
	}

	public void setDomainId(int domainId)
	{
		this.domainId = domainId;
	}

	public int getDomainId()
	{
		return domainId;
	}

	public int getType()
	{
		return type;
	}

	public void setConfig(TextConfig config)
	{
		this.config = config;
	}

	public TextConfig getConfig()
	{
		return config;
	}

	public String getPipeKey(String desName)
	{
		PipeKey desPk = new PipeKey(desName, null);

		// The [pipe] entry is looked up by the name PipeKey parses out of desName.
		String pipeStr = config.getValue("pipe", desPk.name);
		if (pipeStr == null) {
			return null;
		}

		// Returns the text after the first comma, so "x,y,z" yields "y,z"; with no comma indexOf
		// is -1 and the whole value is returned.
		int pos = pipeStr.indexOf(",");
		return pipeStr.substring(pos+1);
	}

	/**
	 * Null entries are skipped and a null array just clears the list; only sessions bound later
	 * get the new set, as bind installs at bind time.
	 */
	public void setDefaultProtocols(Protocol ptls[])
	{
		defaultProtocols.removeAll();
		int n = ptls == null ? 0 : ptls.length;
		for (int i=0; i<n; i++) {
			if (ptls[i] != null) {
			defaultProtocols.add(new Node(ptls[i]), false);
			}
		}
	}

	public void setDefaultProtocols(Chain ptls)
	{
		defaultProtocols.removeAll();
		Node node = ptls.getFirst();
		while (node != null) {
			Protocol ptl = (Protocol)node.data;
			if (ptl != null) {
				defaultProtocols.add(new Node(ptl), false);
			}
			node = node.next;
		}
	}

	public void addDefaultProtocol(Protocol ptl)
	{
		defaultProtocols.add(new Node(ptl), false);
	}

	public Chain getDefaultProtocols()
	{
		return defaultProtocols;
	}

	public void cealrAllDefaultProtocol()
	{
		defaultProtocols.removeAll();
	}

	public void start()
	{
		// The binder is set before the server starts so the first incoming pipe already reaches
		// bind.
		if (pipeServer != null) {
			pipeServer.setPipeBinder(this);
			pipeServer.start();
		}

		workerManager.start();

		beActived = true;
		myThread = new Thread(this);
		myThread.start();
	}

	/**
	 * Runs on the pipe server's thread; configuration is read anew for every pipe.
	 */
	public boolean bind(Pipe pipe)
	{
		//come in pipeServer's thread
		String verifyCodeStr = config.getValue("root", "verifyCode");
		byte[] verifyCode = null;
		if (verifyCodeStr != null) {
		try {
		// If encoding fails the verify code stays null.
		verifyCode = verifyCodeStr.getBytes("utf-8");
		} catch(Exception e) {
		}
		}

		Route route = new Route(pipe, null, verifyCode);
		int receiveMode = Route.MODE_RECEIVE_UNBLOCK;
		String receiveModeStr = config.getValue("root", "receiveMode");
		// Only the exact value "1" selects blocking receive.
		if (receiveModeStr != null && receiveModeStr.equals("1")) {
			receiveMode = Route.MODE_RECEIVE_BLOCK;
		}
		route.setReceiveMode(receiveMode);

		String checkPeroidStr = config.getValue("root", "checkPeroid");
		if (checkPeroidStr != null) {
		// Not guarded: a non-numeric checkPeroid throws out of bind before any session is created.
		route.setCheckPeroid(Integer.parseInt(checkPeroidStr));
		}

		Session session = new Session(route);
		// The session becomes the route's deliverable.
		route.setDeliverable(session);

		Node node = new Node(session);
		// The marked node lets rebindNodePipe unlink the session from sessions later.
		session.markPos(node);
		sessions.add(node, false);

		int expire = SESSION_UNLOGIN_TIMEOUT_DEFAULT;
		String expireStr = config.getValue("root", "loginTimeout");
		if (expireStr != null) {
			try {
			expire = Integer.parseInt(expireStr);
			} catch(Exception e) {}
		}
		// The deadline counts from now; run closes the session once it expires, unless a node
		// login clears it first.
		session.setExpire(System.currentTimeMillis(), expire);

		int n = nodeProtocols == null ? 0 : nodeProtocols.length;
		for (int i=0; i<n; i++) {
			session.install(nodeProtocols[i]);
		}

		node = defaultProtocols.getFirst();
		while (node != null) {
			session.install((Protocol)node.data);
			node = node.next;
		}

		// The route's tasks join freeTasks, where workers pick them up through getNextTask.
		Task ts[] = route.getTasks();
		n = ts == null ? 0 : ts.length;
		for (int i=0; i<n; i++) {
			node = new Node(ts[i]);
			ts[i].markPos(node);
			freeTasks.add(node, false);
		}
		return true;
	}

	public void setRebindNodePipeListener(Listener l)
	{
		rebindListener = l;
	}

	public Listener getRebindNodePipeListener()
	{
		return rebindListener;
	}

	/**
	 * Synchronized on the service, the same lock getNextTask and report hold, so unlinking this
	 * session's tasks does not interleave with them. Returns false for a null name, a name with no
	 * [pipe] entry, or a key differing from the one built from config.
	 */
	public synchronized boolean rebindNodePipe(String name, String password, Session session)
	{
		if (name == null) {
			return false;
		}
		PipeKey pk = new PipeKey(name, password);

		String param = config.getValue("pipe", pk.name);
		if (param == null) {
			return false;
		}

		PipeKey localPk = PipeKey.createPipKey(pk.name, param);
		if (!localPk.key.equals(pk.key)) {
			return false;
		}

		// The same call createNodePipe makes on a successful connect.
		session.setExpire(0, -1);
		
		Task tasks[] = session.getRoute().getTasks();
		int n = tasks == null ? 0 : tasks.length;
		// Each task is unlinked from whichever task chain holds it, so workers no longer receive
		// it.
		for (int i=0; i<n; i++) {
			Node node = tasks[i].getMarkPos();
			if (node != null)
			node.removeFromBindChain();
		}

		Node node = session.getMarkPos();
		if (node != null) {
			// Leaving sessions keeps run's expiry scan and closeAllSessions away from this
			// session.
			node.removeFromBindChain();
		}

		// Only the first existing node session under this name is logged out. The walks over
		// nodeSessions hold its lock, which its own add and remove take too, so no node is
		// unlinked under a walk.
		synchronized (nodeSessions) {
			node = nodeSessions.getFirst();
			while (node != null) {
				Session s = (Session)node.data;
				NodeUser u = (NodeUser)s.getUser();
				if (u.getName().equals(name)) {
					u.logout();
					break;
				}
				node = node.next;
			}
		}

		Route route = session.getRoute();
		// From here on the session is a node route and gets the node limits.
		route.setMaxReceiveNumPerPeriod(maxReceiveNumPerPeriod);
		route.setMaxStorehouseSize(maxStorehouseSize);
		route.setMaxDeliverPerTime(maxDeliverPerTime);

		// The NodeUser carries no verify code here.
		session.setUser(new NodeUser(session.getId(), name, session, null));
		
		node = new Node(session);
		session.markPos(node);
		nodeSessions.add(node, false);

		if (rebindListener != null) {
			// CONNECT_OK carries the newly bound session.
			rebindListener.onEvent(NRsp_Node_Connect.CONNECT_OK, session);
		}
		return true;
	}

	/**
	 * Returns the first open session whose NodeUser name equals name; closed matches are removed
	 * as the walk passes them. With autoConnect it dials only if the [pipe] entry gives a host
	 * other than "*" and a nonzero port.
	 */
	public Session getNodePipe(String name, boolean autoConnect)
	{
		synchronized (nodeSessions) {
			Node next;
			Node node = nodeSessions.getFirst();
			while (node != null) {
				// next is read before a possible remove so the walk can go on.
				next = node.next;
				Session s = (Session)node.data;
				NodeUser u = (NodeUser)s.getUser();
				if (u.getName().equals(name)) {
					if (s.isClosed()) {
						nodeSessions.remove(node);
					} else {
						return s;
					}
				}
				node = next;
			}
		}

		if (!autoConnect) {
			return null;
		}

		String param = config.getValue("pipe", name);
		if (param == null) {
			return null;
		}
		PipeKey pk = PipeKey.createPipKey(name, param);
		if (pk.host == null || pk.host.equals("*") || pk.port == 0) {
			return null;
		}
		return createNodePipe(pk);
	}

	/**
	 * Matches on pk.getFullName(), and dials without the host and port check the name overload
	 * makes.
	 */
	public Session getNodePipe(PipeKey pk, boolean autoConnect)
	{
		if (pk == null) {
			return null;
		}
		String desName = pk.getFullName();

		synchronized (nodeSessions) {
			Node next;
			Node node = nodeSessions.getFirst();
			while (node != null) {
				next = node.next;
				Session s = (Session)node.data;
				NodeUser u = (NodeUser)s.getUser();
				if (u.getName().equals(desName)) {
					if (s.isClosed()) {
						nodeSessions.remove(node);
					} else {
						return s;
					}
				}
				node = next;
			}
		}

		if (!autoConnect) {
			return null;
		}
		return createNodePipe(pk);
	}

	//connects to the node described by pk; result 2 redirects to another pipe
	//not synchronized: the request waits up to SERVER_REQ_EXPIRE_PERIOD, and the service lock
	//would stall getNextTask and report for that long
	public Session createNodePipe(PipeKey pk)
	{
		Client client = null;
		try {
			String verifyCodeStr = config.getValue("root", "verifyCode");
			// Only node protocols are installed on a dialled client, not the defaults.
			client = new Client(pk.host, pk.port, verifyCodeStr);

			int n = nodeProtocols == null ? 0 : nodeProtocols.length;
			for (int i=0; i<n; i++) {
				client.install(nodeProtocols[i]);
			}
			
			int receiveMode = Route.MODE_RECEIVE_UNBLOCK;
			String receiveModeStr = config.getValue("root", "receiveMode");
			if (receiveModeStr != null && receiveModeStr.equals("1")) {
			receiveMode = Route.MODE_RECEIVE_BLOCK;
			}
			client.getRoute().setReceiveMode(receiveMode);

			Route route = client.getRoute();
			route.setMaxReceiveNumPerPeriod(maxReceiveNumPerPeriod);
			route.setMaxStorehouseSize(maxStorehouseSize);
			route.setMaxDeliverPerTime(maxDeliverPerTime);

			// With no verifyCode in [root] no code is sent, as bind() then expects none.
			client.setUser(new NodeUser(client.getId(), pk.getFullName(), client, verifyCodeStr == null ? null : verifyCodeStr.getBytes("utf-8")));

			// Listed before the request is sent. Closing the client unlinks it.
			Node node = new Node(client);
			client.markPos(node);
			nodeSessions.add(node, false);

			SyncLockManager slm = SyncLockManager.getInstance();
			// Blocks this thread for up to SERVER_REQ_EXPIRE_PERIOD.
			PResult result = slm.request(new NReq_Node_Connect(getFullName(), pk.key), client, SERVER_REQ_EXPIRE_PERIOD);

			int rs = result.getResultCode();

			switch(rs) {
				case NRsp_Node_Connect.CONNECT_OK:
					client.setExpire(0, -1);
					if (this.rebindListener != null) {
					this.rebindListener.onEvent(rs, client);
					}
					break;
				// The listener gets the error message, and null is returned.
				case NRsp_Node_Connect.CONNECT_ERROR:
					String msg = result.getErrorMessage();
					Log.println("连接失败：" + msg);
					client.close();
					client = null;
					if (this.rebindListener != null) {
					this.rebindListener.onEvent(rs, msg);
					}
					break;
				case NRsp_Node_Connect.CONNECT_REDIRECT:
					// Each redirect closes this client and recurses with the PipeKey from the
					// result.
					pk = (PipeKey)result.getResultData();
					client.close();
					client = (Client)createNodePipe(pk);
					break;
				// The listener gets the closed client, then null is returned.
				default:
					Log.println("连接失败：" + rs);
					client.close();
					if (this.rebindListener != null) {
					this.rebindListener.onEvent(rs, client);
					}
					client = null;
					break;
			}
			return client;
		} catch(Exception exp) {
			Log.println(exp.toString());
			if (client != null) {
				client.close();
			}
			return null;
		}
	}
			
	public void closeAllSessions()
	{
		Session session;
		Node node = sessions.getFirst();
		Node next;
		while (node != null) {
			// next is taken first because closing may unlink the node.
			next = node.next;
			session = (Session)node.data;
			session.close();
			node = next;
		}
	}

	public void stop()
	{
		beActived = false;
		closeAllSessions();
		// Node sessions left the sessions chain when they were bound or dialled, so they are
		// closed here.
		for (Node node = nodeSessions.removeFrom(true); node != null; node = nodeSessions.removeFrom(true)) {
			((Session)node.data).close();
		}
		if (pipeServer != null) {
			pipeServer.stop();
		}
		workerManager.stop();
	}

	//manage
	public synchronized Task getNextTask()
	{
		// Takes the head of freeTasks, or returns null when none is free, and moves it to
		// processingTasks.
		Node node = freeTasks.removeFrom(true);
		if (node == null) return null;

		Task task = (Task)node.data;
		node = new Node(task);
		task.markPos(node);
		processingTasks.add(node, false);

		return task;
	}

	//manage
	public synchronized void report(Task task)
	{
		// Unlinks the task from processingTasks; it returns to freeTasks unless it has reached
		// TASK_STATUS_END, in which case it is dropped.
		Node node = task.getMarkPos();
		if (node != null)
		node.removeFromBindChain();

		if (!task.checkStatus(Task.TASK_STATUS_END)) {
			node = new Node(task);
			task.markPos(node);
			freeTasks.add(node, false);
		}
	}

	public void run()
	{
		while (beActived) {

		//close expired sessions
		try {
		// Any exception in a pass is swallowed so the loop keeps running.
		Thread.sleep(sleepTime);

		Node node = sessions.getFirst();
		Session session;
		Node next;
		while (node != null) {
			next = node.next;
			session = (Session)node.data;
			if (session.isExpired()) {
				Log.println("session is expired....."+sessions.getCount());
				session.close();
			}
			node = next;
		}
		} catch(Exception exp) {
		}

		}//end of while
	}
}
