/*
 * Node service that accepts pipes from a PipeServer, dials other nodes, and hands route tasks to a
 * worker Manager. bind() wraps each accepted pipe in a Route and Session set from the [root]
 * config. It lists the session in sessions with a login expiry, installs the node connect
 * protocols and queues the route's tasks in freeTasks. rebindNodePipe() moves a session whose key
 * matches the [pipe] entry into nodeSessions; getNodePipe() finds a live one by name or dials it
 * through createNodePipe(), which waits for the connect reply via SyncLockManager. Tasks move
 * between freeTasks and processingTasks through getNextTask() and report() under the service lock,
 * and run() closes expired sessions every second.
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
import com.lx.service.protocol.NReq_Node_Connect_Plus;
import com.lx.service.protocol.NRsp_Node_Connect_Plus;
import com.lx.util.Chain;
import com.lx.util.Listener;
import com.lx.util.Log;
import com.lx.util.Node;
import com.lx.util.StringCombine;
import com.lx.util.TextConfig;
import com.lx.work.Manager;
import com.lx.work.Task;
import com.lx.work.Workshop;

public class NodeService implements PipeBinder,Workshop,Runnable
{
	String name;
	String subName;
	String domainName;
	int domainId;
	
	/**
	 * Sections read: root (verifyCode, receiveMode, checkPeroid, loginTimeout) and pipe (one entry
	 * per node name).
	 */
	TextConfig config = new TextConfig();
	
	PipeServer pipeServer;
	
	/**
	 * The Manager is given this service as its Workshop; start() and stop() start and stop it with
	 * the service.
	 */
	Manager workerManager = new Manager(this);
	
	/**
	 * Sessions accepted by bind(); run() scans them for expiry and closeAllSessions() closes them.
	 */
	Chain sessions = new Chain();
	// 连接某个节点的会话，如果某个节点的会话只是暂时连接的，此处节点不保持
	protected Chain nodeSessions = new Chain();
	
	/**
	 * Tasks waiting for a worker; getNextTask removes one and report adds it back unless it has
	 * ended.
	 */
	Chain freeTasks = new Chain();
	/**
	 * Tasks handed out by getNextTask and not yet reported back.
	 */
	Chain processingTasks = new Chain();
	
	Thread myThread;
	/**
	 * Sleep in ms between the expiry scans in run().
	 */
	int sleepTime = 1000;
	boolean beActived = false;
	
	/**
	 * These three limits are set only on node routes, in rebindNodePipe and createNodePipe, not on
	 * routes made by bind().
	 */
	int maxReceiveNumPerPeriod = 1000;		// 每次接收消息的数量
	int maxStorehouseSize = 10000;			// 仓库最大容量数量
	int maxDeliverPerTime = 1024*1024;		// 每次最大发送的数据量
	
	/**
	 * The same two protocol objects are installed in every session that is bound or dialled, and
	 * both hold this service.
	 */
	Protocol[] nodeProtocols = new Protocol[]
	{
		new NReq_Node_Connect_Plus(this),		// 节点尝试连接，C/S共有
		new NRsp_Node_Connect_Plus(this),		// 节点连接响应，C/S共有
	};
	
	public static final int SESSION_UNLOGIN_TIMEOUT_DEFAULT = 60000; // 会话登录时间
	
	/**
	 * Milliseconds createNodePipe waits for the connect reply; public and not final, so it can be
	 * changed at run time.
	 */
	public static int SERVER_REQ_EXPIRE_PERIOD = 30000;				// 服务器请求过期期限
	
	/**
	 * Gets CONNECT_OK with the session when a node rebinds or dials successfully, and the other
	 * codes when a dial fails.
	 */
	Listener rebindListener;
	
	public NodeService()
	{
	}
	
	public NodeService(PipeServer pipeServer)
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
	 * Example: name "a" with subName "b" gives "a.b"; a null or blank subName gives name alone.
	 */
	public String getFullName()
	{
		if (subName == null || subName.trim().equals(""))
		{
			return name;
		}
		return StringCombine.combine(new String[]{name,".",subName});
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
	
	public void setConfig(TextConfig config)
	{
		this.config = config;
	}
	
	public TextConfig getConfig()
	{
		return config;
	}
	
	/**
	 * Looks up PipeKey's name part of desName in [pipe]. For a value "x,y" it returns "y"; with no
	 * comma indexOf gives -1, so the whole value comes back.
	 */
	public String getPipeKey(String desName)
	{
		PipeKey desPk = new PipeKey(desName,null);
		String pipeStr = config.getValue("pipe",desPk.name);
		if (pipeStr == null)
		{
			return null;
		}
		
		int pos = pipeStr.indexOf(",");
		return pipeStr.substring(pos+1);
	}
	
	/**
	 * 启动
	 */
	public void  start()
	{
		// Without a PipeServer no pipes are accepted, but the workers and the expiry thread still
		// start.
		if (pipeServer != null)
		{
			pipeServer.setPipeBinder(this);
			pipeServer.start();
		}
		workerManager.start();
		
		beActived = true;
		myThread = new Thread(this);
		myThread.start();
	}
	
	@Override
	public boolean bind(Pipe pipe)
	{
		// A missing verifyCode, or one that fails to encode, gives the route a null code.
		String verifyCodeStr = config.getValue("root","verifyCode");
		byte[] verifyCode = null;
		if (verifyCodeStr != null)
		{
			try
			{
				verifyCode = verifyCodeStr.getBytes("utf-8");
			}
			catch(Exception e)
			{
				
			}
		}
		
		Route route = new Route(pipe, null, verifyCode);
		int receiveMode = Route.MODE_RECEIVE_UNBLOCK;
		
		String receiveModeStr = config.getValue("root","receiveMode");
		// Only the exact value "1" selects blocking receive; any other value keeps unblocked.
		if (receiveModeStr != null && receiveModeStr.equals("1"))
		{
			// 使用C/S经常接收模式
			receiveMode = Route.MODE_RECEIVE_BLOCK;
		}
		
		route.setReceiveMode(receiveMode);
		
		String checkPeroidStr = config.getValue("root","checkPeroid");
		if (checkPeroidStr != null)
		{
			// A non-numeric checkPeroid throws out of bind() before the session is listed, unlike
			// loginTimeout below, which falls back to the default.
			route.setCheckPeroid(Integer.parseInt(checkPeroidStr));
		}
		
		Session session = new Session(route);
		// Wires the session back into the route as its deliverable.
		route.setDeliverable(session);
		
		Node node = new Node(session);
		// markPos records the node, so rebindNodePipe can later unlink the session from sessions.
		session.markPos(node);
		sessions.add(node, false);
		// Default login window of 60000 ms; a malformed loginTimeout keeps it.
		int expire = SESSION_UNLOGIN_TIMEOUT_DEFAULT;
		
		String expireStr = config.getValue("root","loginTimeout");
		if (expireStr != null)
		{
			try
			{
				expire = Integer.parseInt(expireStr);
			}
			catch(Exception e)
			{
				
			}
		}
		// The session expires expire ms from now unless rebindNodePipe clears it with setExpire(0,
		// -1).
		session.setExpire(System.currentTimeMillis(), expire);
		
		// 安装节点协议
		int n = (nodeProtocols == null?0:nodeProtocols.length);
		
		for (int i = 0;i < n;i++)
		{
			session.install(nodeProtocols[i]);
		}
		
		// Each task of the route is queued for the workers with its node marked, so it can be
		// unlinked when handed out or reported.
		Task[] ts = route.getTasks();
		n = (ts == null?0:ts.length);
		
		for (int i = 0;i < n;i++)
		{
			node = new Node(ts[i]);
			ts[i].markPos(node);
			freeTasks.add(node, false);
		}
		return true;
	}
	
	/**
	 * 设置重新绑定处理
	 */
	public void setRebindNodePipeListener(Listener l)
	{
		this.rebindListener = l;
	}
	
	/**
	 * 获得重新绑定处理
	 */
	public Listener getRebindNodePipeListener()
	{
		return this.rebindListener;
	}
	
	/**
	 * 重新将节管道绑定为公共管道
	 */
	public synchronized boolean rebindNodePipe(String name,String password,Session session)
	{
		if (name == null)
		{
			return false;
		}
		
		// The caller's PipeKey from name and password must carry the same key as the one
		// PipeKey.createPipKey builds from the [pipe] entry; otherwise the session is left as it
		// was.
		PipeKey pk = new PipeKey(name,password);
		String param = config.getValue("pipe", pk.name);
		if (param == null)
		{
			return false;
		}
		
		// 通过参数生成钥匙
		PipeKey localPk = PipeKey.createPipKey(pk.name, param);
		if (localPk.key.equals(pk.key))
		{
			// 验证通过
		}
		else
		{
			return false;
		}
		
		// 重置过期时间
		session.setExpire(0, -1);
		
		// Unlinks the session from sessions using the mark set in bind(), so run() no longer
		// expires or closes it.
		Node node = session.getMarkPos();
		if (node != null)
		{
			node.removeFromBindChain();
		}
		
		// The walks over nodeSessions hold its lock, which its own add and remove take too, so no
		// node is unlinked under a walk.
		synchronized (nodeSessions)
		{
			node = this.nodeSessions.getFirst();
			
			// 清除原来使用这个名字的节点资料
			while (node != null)
			{
				Session s = (Session)node.data;
				// Every session in nodeSessions holds a NodeUser, set by this method or by
				// createNodePipe.
				NodeUser u = (NodeUser)s.getUser();
				if (u.getName().equals(name))
				{
					u.logout();
					// Only the first session with this name is logged out, which closes it and
					// unlinks its node.
					break;
				}
				node = node.next;
			}
		}
		
		// 重新设置管道属性
		Route route = session.getRoute();
		// The node route gets the service limits: 1000 messages per period, 10000 in store and
		// 1048576 bytes per send.
		route.setMaxReceiveNumPerPeriod(maxReceiveNumPerPeriod);
		route.setMaxStorehouseSize(maxStorehouseSize);
		route.setMaxDeliverPerTime(maxDeliverPerTime);
		
		// This NodeUser constructor starts no threads and sends no verify code.
		session.setUser(new NodeUser(session.getId(), name, session));				// 设置用户
		node = new Node(session);
		
		// The mark now points at the nodeSessions node, so closing the session unlinks it from
		// there.
		session.markPos(node);
		
		this.nodeSessions.add(node, false);
		
		if (this.rebindListener != null)
		{
			rebindListener.onEvent(NRsp_Node_Connect_Plus.CONNECT_OK, session);
		}
		
		return true;
	}
	
	/**
	 * 获得节点管道（C端）
	 * @param name
	 * @return
	 */
	public Session getNodePipe(String name,boolean autoConnect)
	{
		Session s;
		NodeUser u;
		synchronized (nodeSessions)
		{
			Node next;
			// Closed sessions found during the scan are removed; the first open one with this name
			// is returned.
			for (Node node = nodeSessions.getFirst();node != null; node = next)
			{
				next = node.next;
				s = (Session)node.data;
				u = (NodeUser)s.getUser();
				if (u.getName().equals(name))
				{
					if (!s.isClosed())
					{
						return s;
					}
					else
					{
						// 这个管道已经死掉了，移除
						nodeSessions.remove(node);
					}
					
				}
			}
		}
		
		// 不支持自动链接
		if (!autoConnect)
		{
			return null;
		}
		
		// 连接这个节点
		String param = config.getValue("pipe", name);
		if (param == null)
		{
			return null;
		}
		PipeKey pk = PipeKey.createPipKey(name, param);
		// A null or "*" host or a zero port in the [pipe] entry means the node is not dialled and
		// null is returned.
		if (pk.host == null || pk.host.equals("*") || pk.port == 0)
		{
			return null;
		}
		
		// 建立连接,连接时会断开以前的连接
		return createNodePipe(pk);
		
	}
	
	public Session getNodePipe(PipeKey pk,boolean autoConnect)
	{
		if (pk == null)
		{
			return null;
		}
		Session s;
		NodeUser u;
		// Matches on the key's full name, unlike the String overload, and dials without checking
		// host or port.
		String desName = pk.getFullName();
		synchronized (nodeSessions)
		{
			Node next;
			for (Node node = nodeSessions.getFirst();node != null;node = next)
			{
				next = node.next;
				s = (Session)node.data;
				u = (NodeUser)s.getUser();
				if (u.getName().equals(desName))
				{
					if (!s.isClosed())
					{
						return s;
					}
					else
					{
						// 这个管道已经死掉了，移除
						nodeSessions.remove(node);
					}
					
				}
			}
		}
		
		// 不支持自动链接
		if (!autoConnect)
		{
			return null;
		}
		
		// 连接这个节点
		return createNodePipe(pk);
	}
	
	/**
	 * Not synchronized: the request waits up to SERVER_REQ_EXPIRE_PERIOD, and the service lock
	 * would stall getNextTask and report for that long.
	 */
	public Session createNodePipe(PipeKey pk)
	{
		Client client = null;
		try
		{
			// A null verifyCode leads both Client and NodeUser to send no code.
			String verifyCodeStr = config.getValue("root","verifyCode");
			
			// Client's constructor opens the socket; a failure there lands in the catch below,
			// which returns null.
			client = new Client(pk.host,pk.port,verifyCodeStr);
					
			// 安装节点协议
			int n = (nodeProtocols == null?0:nodeProtocols.length);
			
			for (int i = 0;i < n;i++)
			{
				client.install(nodeProtocols[i]);
			}
			
			int receiveMode = Route.MODE_RECEIVE_UNBLOCK;
			
			String receiveModeStr = config.getValue("root","receiveMode");
			if (receiveModeStr != null && receiveModeStr.equals("1"))
			{
				// 使用C/S经常接收模式
				receiveMode = Route.MODE_RECEIVE_BLOCK;
			}
			
			client.getRoute().setReceiveMode(receiveMode);
			
			Route route = client.getRoute();
			route.setMaxReceiveNumPerPeriod(maxReceiveNumPerPeriod);
			route.setMaxStorehouseSize(maxStorehouseSize);
			route.setMaxDeliverPerTime(maxDeliverPerTime);
			
			// Client.start() is never called on this path. The NodeUser built with a verify code
			// starts the route threads and sends the code; with no verifyCode in [root] none is
			// sent, as bind() then expects none.
			client.setUser(new NodeUser(client.getId(), pk.getFullName(), client,verifyCodeStr == null ? null : verifyCodeStr.getBytes("utf-8")));				// 设置用户
			
			Node node = new Node(client);
			client.markPos(node);
			// The client is registered before the handshake, so it is already in nodeSessions
			// while the request waits up to SERVER_REQ_EXPIRE_PERIOD ms. Closing it unlinks it.
			nodeSessions.add(node, false);
			
			// request() lists a locker under the connect request's id, sends the request on client
			// and blocks for the reply or the timeout.
			SyncLockManager slm = SyncLockManager.getInstance();
			
			
			PResult result = slm.request(
					new NReq_Node_Connect_Plus(getFullName(),pk.key),
					client,
					SERVER_REQ_EXPIRE_PERIOD
					);
			
			// On CONNECT_OK the client's expiry is cleared and it is returned, still listed in
			// nodeSessions.
			int rs = result.getResultCode();
			
			switch (rs)
			{
			
			// 返回成功，重置链接过期标志
			case NRsp_Node_Connect_Plus.CONNECT_OK:
				
				// 成功
				client.setExpire(0, -1);
				if (rebindListener != null)
				{
					rebindListener.onEvent(rs, client);
				}

				break;
			
			case NRsp_Node_Connect_Plus.CONNECT_ERROR:
				
				// The listener gets the error message here, not the client, and null is returned.
				String msg = result.getErrorMessage();
				Log.println("连接失败："+msg);
				client.close();
				client = null;

				if (rebindListener != null)
				{
					rebindListener.onEvent(rs, msg);
				}
				break;
			
			// 这个节点现在用另外一个节点管道处理
			case NRsp_Node_Connect_Plus.CONNECT_REDIRECT:
				// The result data is a PipeKey for another node; the client is closed and this
				// method recurses on that key, returning whatever it gives. Each redirect adds one
				// level of recursion.
				pk = (PipeKey)result.getResultData();
				
				client.close();
				
				// 递归使用新的节点管道
				client = (Client)this.createNodePipe(pk);
				break;
				
			// 未知错误
			default:
				// Any other code closes the client and passes it, already closed, to the listener
				// before null is returned.
				Log.println("连接失败："+rs);
				client.close();
				if (rebindListener != null)
				{
					rebindListener.onEvent(rs, client);
				}
				client = null;
				break;
			}
			return client;
		}
		catch(Exception exp)
		{
			// 连接出错
			Log.println(exp.toString());
			// Reached on a failed connect or a request that throws; a partly built client is
			// closed.
			if (client != null)
			{
				client.close();
			}
			return null;
		}
	}
	
	/**
	 * 关闭所有连接
	 */
	public void closeAllSessions()
	{
		// next is read before close(), so the walk goes on even if closing unlinks the current
		// node.
		Node node = sessions.getFirst();
		Node next;
		
		while (node != null)
		{
			next = node.next;
			Session session = (Session)node.data;
			
			// 关闭会话
			session.close();
			node = next;
		}
	}
	
	/**
	 * 停止
	 */
	public void stop()
	{
		// run() stops after its current sleep; sessions close first, then node sessions, then the
		// server and the workers.
		beActived = false;
		
		closeAllSessions();
		// Node sessions left the sessions chain when they were bound or dialled, so they are
		// closed here.
		for (Node node = nodeSessions.removeFrom(true); node != null; node = nodeSessions.removeFrom(true))
		{
			((Session)node.data).close();
		}
		
		if (pipeServer != null)
		{
			pipeServer.stop();
		}
		workerManager.stop();
	}
	
	
	long lastTestTime = 0;
	/**
	 * 获得任务
	 * @return
	 */
	public synchronized Task getNextTask()
	{
		// Runs under the service lock, like report(), so the move between the two chains is never
		// seen half done.
		Node node = freeTasks.removeFrom(true);
		if (node == null)
		{
			// Null means no task is free right now.
			return null;
		}
		
		Task task = (Task)node.data;
		
		// TASK_STATUS_END marks a finished task. It is dropped here, not requeued, and null is
		// returned even if other free tasks wait.
		if (task.checkStatus(Task.TASK_STATUS_END))
		{
			Log.println("----------- endTask in freeTask,task id:"+task.getId());
			Log.println("----------- getNextTask freeTask Count:"+freeTasks.getCount());
			return null;
		}
		
		// A fresh node is made for processingTasks, and markPos points the task at it so report()
		// can unlink it.
		node = new Node(task);
		task.markPos(node);
		
		this.processingTasks.add(node, false);
		
		return task;
	}
	
	/**
	 * 返回任务
	 * @param task
	 */
	public synchronized void report(Task task)
	{
		// This unlinks the task from processingTasks. Finished tasks (TASK_STATUS_END) are dropped,
		// and the rest go back to freeTasks.
		Node node = task.getMarkPos();
		if (node != null)
		{
			node.removeFromBindChain();
		}
		
		if (task.checkStatus(Task.TASK_STATUS_END))
		{
			// 任务已经执行完成，结束任务
			return;
		}
		
		// A new node is made each time the task goes back to freeTasks.
		node = new Node(task);
		task.markPos(node);
		
		this.freeTasks.add(node, false);
	}
	
	@Override
	public void run()
	{
		while (beActived)
		{
			try
			{
				// Each pass sleeps sleepTime, then closes every session still in sessions whose
				// expiry has passed; node sessions have left that chain and are not checked.
				Thread.sleep(sleepTime);
				// 检测所有会话的过期时间，关闭过期会话
				Node node = sessions.getFirst();
				Session session;
				Node next;
				while (node != null)
				{
					next = node.next;
					session = (Session)node.data;
					if (session.isExpired())
					{
						Log.println("session is expired....."+this.sessions.getCount());
						// Closing may unlink this node, which is why next was saved first.
						session.close();
					}
					node = next;
				}
			}
			catch(Exception e)
			{
				
			}
		}
	}

}
