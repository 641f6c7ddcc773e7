/*
 * Accepts pipes from other domains, gives each one a Route and a Session, and puts the route's
 * tasks on a free list that the worker Manager draws from through getNextTask and hands back
 * through report. Ordinary sessions sit in sessions, and a background thread closes those that
 * pass their expiry. A session that logs in as a node through rebindNodePipe moves to
 * nodeSessions. Outgoing node links are dialled by createNodePipe, which runs a connect handshake.
 * Set multiPipeServer and the config before start, so the server gets this object as its binder
 * and bind reads the right settings.
 */
package com.lx.service;

import com.lx.pio.PResult;
import com.lx.pio.Pipe;
import com.lx.pio.Protocol;
import com.lx.pio.Route;
import com.lx.pio.Session;
import com.lx.pio.pipe.MultiPipeServer;
import com.lx.pio.pipe.PipeBinder;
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

/**
 * 服务提供者
 * 一组功能相关的Action提供给其它系统使用时，需要启动一个服务提供者来接收请求，并进行相应处理。
 * 一个域中可以有多个服务提供者，每个服务提供者之间相互独立，可以使域统一管理多个相同类别的子域
 * 服务提供者负责该域中与其他域提供请求或反馈结果
 */
public class ServiceProvider implements PipeBinder, Workshop, Runnable {
	String name;//名称
	String subName;//子名称，在一个域中,名称加子名称唯一,这种形式适用于同一个服务提供者中有多个相同类型的子域
	String domainName;//域名//组成名称如:名称.域名
	int domainId;//域代码
	/**
	 * Read from two sections: "root" holds verifyCode, receiveMode, checkPeroid and loginTimeout,
	 * and "pipe" holds one entry per node name.
	 */
	TextConfig config = new TextConfig();//配置信息
	MultiPipeServer multiPipeServer;//其他域通道接收器,使用统一协议与服务提供者交换数据
	Manager workerManager = new Manager(this);//工人管理器
	
	/**
	 * Each session bound from an incoming pipe is listed here, and the session keeps a mark on its
	 * own node so rebindNodePipe can unlink it later.
	 */
	Chain sessions = new Chain();//已经建立的会话
	
	/**
	 * Every session here has a NodeUser as its user, because the lookups below cast it without a
	 * check.
	 */
	protected Chain nodeSessions = new Chain();//连接其他节点的会话
	/**
	 * A task's node moves between freeTasks and processingTasks: getNextTask moves it from free to
	 * processing, and report moves it back.
	 */
	Chain freeTasks = new Chain();//可用任务
	Chain processingTasks = new Chain(); //正在处理的任务
	
	Thread myThread;//运行线程
	int sleepTime = 1000; //休眠1秒钟
	/**
	 * Set by start and cleared by stop; run checks it only after each sleep, so the thread can
	 * last up to sleepTime after stop.
	 */
	boolean beActived = false; //是否被激活
	Chain defaultProtocols = new Chain();//默认使用协议
	
	/**
	 * These three limits are applied only to node routes, in rebindNodePipe and createNodePipe,
	 * and not to routes made in bind.
	 */
	int maxReceiveNumPerPeriod = 1000;//每周期内最大接收次数
	int maxStorehouseSize = 10000;//最大接收存储数量
	int maxDeliverPerTime = 1048576;//单次发送最大数量
	/**
	 * Installed into every session made by bind and every client made by createNodePipe, ahead of
	 * the default protocols.
	 */
	Protocol[] nodeProtocols = {new NRsp_Node_Connect(null)}; //连接其他域服务提供者时所需要的协议
	public final static int SESSION_UNLOGIN_TIMEOUT_DEFAULT = 1000 * 60;//未登录会话超时时间,默认为一分钟
	/**
	 * Passed as the wait limit of the connect request in createNodePipe.
	 */
	public static int SERVER_REQ_EXPIRE_PERIOD = 30000;//服务请求过期周期
	Listener rebindListener;

	public ServiceProvider() {
		
	}
	/**
	 * 设置其他域通道接收器
	 * @param multiPipeServer
	 */
	public void setMultiPipeServer(MultiPipeServer multiPipeServer) {
		this.multiPipeServer = multiPipeServer;
	}
	/**
	 * 取工人管理器
	 * @return
	 */
	public Manager getWorkerManager() {
		return workerManager;
	}
	/**
	 * 设置名称
	 * @param name 服务提供者名称
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * 取服务提供者名称
	 * @return
	 */
	public String getName(){
		return name;
	}
	/**
	 * 设置子名称
	 * @param name 子名称
	 */
	public void setSubName(String name) {
		this.subName = name;
	}
	/**
	 * 取服务提供者子名称
	 * @return
	 */
	public String getSubName(){
		return subName;
	}
	/**
	 * 取完整名称
	 * @return
	 */
	public String getFullName(){
		// A blank subName gives just the name; otherwise name "order" with subName "sz" joins to
		// "order.sz".
		if(subName == null || subName.trim().equals(""))return name;
		return StringCombine.combine(new String[]{name, ".", subName});
	}
	/**
	 * 设置域名
	 * @param domainName 域名
	 */
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}
	/**
	 * 取域名
	 * @return
	 */
	public String getDomainName(){
		return domainName;
	}
	/**
	 * 设置域代码值
	 * @param domainId
	 */
	public void setDomainId(int domainId) {
		this.domainId = domainId;
	}
	/**
	 * 取域代码
	 * @return
	 */
	public int getDomainId(){
		return domainId;
	}	
	/**
	 * 设置配置文件
	 * @param config
	 */
	public void setConfig(TextConfig config) {
		this.config = config;
	}
	/**
	 * 取配置文件
	 * @return
	 */
	public TextConfig getConfig(){
		return config;
	}
	public String getPipeKey(String desName){
		PipeKey desPk = new PipeKey(desName, null);
		// The entry is looked up under the name parsed by PipeKey, not under desName itself.
		String pipeStr = config.getValue("pipe", desPk.name);
		if(pipeStr == null)return null;
		int pos = pipeStr.indexOf(",");
		// Returns the text after the first comma, so "x,host,9999" gives "host,9999"; with no
		// comma indexOf is -1 and the whole string comes back.
		return pipeStr.substring(pos + 1);
	}
	/**
	 * 设置默认协议列表
	 * @param ptls
	 */
	public void setDefaultProtocols(Protocol[] ptls){
		// Replaces the whole list; null entries are skipped, and a null array just leaves the list
		// empty.
		defaultProtocols.removeAll();
		int n = ptls == null ? 0 : ptls.length;
		for(int i = 0; i < n; i++){
			if(ptls[i] == null)continue;
			defaultProtocols.add(new Node(ptls[i]), false);
		}
	}
	/**
	 * 设置默认协议列表
	 * @param ptls 连表
	 */
	public void setDefaultProtocols(Chain ptls){
		defaultProtocols.removeAll();
		for (Node node = ptls.getFirst(); node != null; node = node.next) {
			Protocol ptl = (Protocol) node.data;
			if(ptl == null)continue;
			defaultProtocols.add(new Node(ptl), false);
		}
	}
	/**
	 * 加入一个默认协议
	 * @param ptl 要加入的协议
	 */
	public void addDefaultProtocol( Protocol ptl ){
		// Unlike the setters, this adds a null or a duplicate as given.
		defaultProtocols.add(new Node(ptl), false);
	}
	/**
	 * 取默认协议列表
	 * @return
	 */
	public Chain getDefaultProtocols(){
		return defaultProtocols;
	}
	/**
	 * 清除所缺省协议
	 */
	public void cealrAllDefaultProtocol(){
		defaultProtocols.removeAll();
	}
	/**
	 * 启动
	 */
	public void start(){
		// With no server no pipes come in, and only outgoing node links are made.
		if(multiPipeServer != null){
			multiPipeServer.setPipeBinder(this);
			multiPipeServer.start();
		}
		workerManager.start();
		beActived = true;
		// beActived is set before the thread starts, so run does not exit at once.
		myThread = new Thread(this);
		myThread.start();
	}
	/*
	 *(non-Javadoc)
	 * @see com.lx.pio.pipe.PipeBinder#bind(com.lx.pio.Pipe)
	 */
	public boolean bind(Pipe pipe) {
		String verifyCodeStr = config.getValue("root", "verifyCode");
		byte[] verifyCode = null;
		if(verifyCodeStr != null){
			try{
				// If encoding fails, verifyCode stays null.
				verifyCode = verifyCodeStr.getBytes("utf-8");
			}catch(Exception e){
			}
		}
		Route route = new Route(pipe, null, verifyCode);
		int receiveMode = Route.MODE_RECEIVE_UNBLOCK;
		String receiveModeStr = config.getValue("root", "receiveMode");
		// Only the exact value "1" selects blocking receive; anything else stays non-blocking.
		if(receiveModeStr != null && receiveModeStr.equals("1"))receiveMode = Route.MODE_RECEIVE_BLOCK;

		route.setReceiveMode(receiveMode);
		String checkPeroidStr = config.getValue("root", "checkPeroid");
		if(checkPeroidStr != null)route.setCheckPeroid(Integer.parseInt(checkPeroidStr));
		Session session = new Session(route);
		route.setDeliverable(session);
		Node node = new Node(session);
		// The mark lets rebindNodePipe find this node and take it off sessions.
		session.markPos(node);
		sessions.add(node, false);
		int expire = SESSION_UNLOGIN_TIMEOUT_DEFAULT;
		String expireStr = config.getValue("root", "loginTimeout");
		if(expireStr != null){
			try{
				// A value that does not parse keeps the one-minute default.
				expire = Integer.parseInt(expireStr);
			}catch (Exception e) {
			}
		}
		// An unlogged session expires this many milliseconds after binding unless rebindNodePipe
		// clears the expiry first.
		session.setExpire(System.currentTimeMillis(), expire);
		int n = nodeProtocols == null ? 0 : nodeProtocols.length;
		for (int i = 0; i < n; i++) {
			session.install(nodeProtocols[i]);
		}
		for (node = defaultProtocols.getFirst(); node != null; node = node.next) {
			session.install((Protocol) node.data);
		}	
		// Each of the route's tasks gets its own node on the free list so workers can pick it up.
		Task[] ts = route.getTasks();
		n = ts == null ? 0 : ts.length;
		for(int i = 0; i < n; i++){
			node = new Node(ts[i]);
			ts[i].markPos(node);
			freeTasks.add( node, false );
		}
		return true;
	}
	/**
	 * 设置节点管道绑定侦听器
	 * @param listener
	 */
	public void setRebindNodePipeListener(Listener listener){
		this.rebindListener = listener;
	}
	public Listener getRebindNodePipeListener(){
		return rebindListener;
	}
	/**
	 * 重新绑定
	 * @param name  名称
	 * @param password 密码 
	 * @param session 会话
	 * @return
	 */
	public  synchronized boolean rebindNodePipe(String name, String password, Session session){
		// Accepts only a name that has a pipe entry and a password whose derived key equals the
		// key built from that entry.
		if(name == null )return false;
		PipeKey pk = new PipeKey(name, password);
		
		String param = config.getValue("pipe", pk.name);
		if (param == null) { //无效的节点名称
			return false;
		}
		PipeKey localPk = PipeKey.createPipKey(pk.name, param);
		if(!localPk.key.equals(pk.key)){//无效的节点密码
			return false;
		}
		// Expiry is switched off so run no longer closes this session.
		session.setExpire(0, -1);
		//解除原先绑定
		Task[] tasks = session.getRoute().getTasks();
		int n = tasks == null ? 0 : tasks.length;
		for(int i = 0; i < n; i++){
			Node node = tasks[i].getMarkPos();
			// Unlinks each task node from whichever of freeTasks or processingTasks holds it.
			if(node != null)node.removeFromBindChain();
		}
		Node node = session.getMarkPos();
		// Taking the session off sessions keeps run from checking it for expiry.
		if(node != null)node.removeFromBindChain();
		//判断该节点是否已经连接
		// The walks over nodeSessions hold its lock, which its own add and remove take too, so no
		// node is unlinked under a walk.
		synchronized(nodeSessions){
			for (node = nodeSessions.getFirst(); node != null; node = node.next) {
				Session s = (Session) node.data;
				NodeUser u = (NodeUser) s.getUser();
				if(u.getName().equals(name)){
					// Only the first session with this name is asked to log out, and the new
					// session is added either way.
					u.logout();//要求其先退出
					break;
				}
			}
		}
		Route route = session.getRoute();
		route.setMaxReceiveNumPerPeriod(maxReceiveNumPerPeriod);
		route.setMaxStorehouseSize(maxStorehouseSize);
		route.setMaxDeliverPerTime(maxDeliverPerTime);
		// The NodeUser carries no verify code on this inbound side.
		session.setUser(new NodeUser(session.getId(), name, session, null));
		node = new Node(session);
		session.markPos(node);
		nodeSessions.add(node, false);
		if(rebindListener != null) this.rebindListener.onEvent(NRsp_Node_Connect.CONNECT_OK, session);
		return true;
		
	}
	
	/**
	 * 从连接其他节点的会话中查找指定名称的会话,如果autoConnect为true，则在未连接时建立连接。
	 * 这时需要定义相应的管道,定义如：shenzhen=b,192.168.0.111,9999，表示深圳总部的构建本节点的管道参数，名称之间用逗号分隔
	 * 可以连接其他节点的程序为客户服务提供条件
	 * @param name 对应NodeName
	 * @param autoConnect 自动进行连接,如果不存在节点会话的话
	 * @return
	 */
	public Session getNodePipe(String name, boolean autoConnect){
		synchronized(nodeSessions){
			// next is read before a closed match is removed, so the walk goes on past the unlinked
			// node.
			for(Node node = nodeSessions.getFirst(); node != null; ){
				Node next = node.next;
				Session s = (Session) node.data;
				NodeUser u = (NodeUser) s.getUser();
				if(u.getName().equals(name)){
					if(!s.isClosed())return s;
					else nodeSessions.remove(node);//删除已经关闭的会话
				}
				node = next;
			}
		}
		if(!autoConnect)return null;
		String param = config.getValue("pipe", name);
		if (param == null) { //无效的节点名称
			return null;
		}
		PipeKey pk = PipeKey.createPipKey(name, param);
		// Returns null when there is no host, the host is "*", or the port is 0.
		if(pk.host == null || pk.host.equals("*") || pk.port == 0){
			return null;
		}
		return createNodePipe(pk);
	}
	/**
	 * 从连接其他节点的会话中查找指定名称的会话,如果autoConnect为true，则在未连接时建立连接。
	 * 本方法需要给定目标节点的信息
	 * 可以连接其他节点的程序为客户服务提供条件
	 * @param pk 目标节点的信息
	 * @param autoConnect 自动进行连接,如果不存在节点会话的话
	 * @return
	 */
	public Session getNodePipe(PipeKey pk, boolean autoConnect){
		if(pk == null)return null;
		// Matches against the key's full name, the same name createNodePipe gives the NodeUser.
		String desName = pk.getFullName();
		synchronized(nodeSessions){
			for(Node node = nodeSessions.getFirst(); node != null; ){
				Node next = node.next;
				Session s = (Session) node.data;
				NodeUser u = (NodeUser) s.getUser();
				if(u.getName().equals(desName)){
					if(!s.isClosed())return s;
					else nodeSessions.remove(node);//删除已经关闭的会话
				}
				node = next;
			}
		}
		if(!autoConnect)return null;
		return createNodePipe(pk);
	}
	/*
	 * 创建指向目标节点的会话
	 */
	public Session createNodePipe(PipeKey pk){
		// Not synchronized: the handshake below waits up to SERVER_REQ_EXPIRE_PERIOD, and the
		// service lock would stall getNextTask and report for that long.
		Client client = null;
		try {
			String verifyCodeStr = config.getValue("root", "verifyCode");
			client = new Client(pk.host,
					pk.port,
					verifyCodeStr);
			int n = nodeProtocols == null ? 0 : nodeProtocols.length;
			for (int i = 0; i < n; i++) {
				// The node protocols go in before the request below, which relies on them to read
				// the connect reply.
				client.install(nodeProtocols[i]);
			}
			int receiveMode = Route.MODE_RECEIVE_UNBLOCK;
			String receiveModeStr = config.getValue("root", "receiveMode");
			if(receiveModeStr != null && receiveModeStr.equals("1"))receiveMode = Route.MODE_RECEIVE_BLOCK;
			client.getRoute().setReceiveMode(receiveMode);
			
			Route route = client.getRoute();
			route.setMaxReceiveNumPerPeriod(maxReceiveNumPerPeriod);
			route.setMaxStorehouseSize(maxStorehouseSize);
			route.setMaxDeliverPerTime(maxDeliverPerTime);
			// With no verifyCode in [root] no code is sent, as bind() then expects none.
			NodeUser user = new NodeUser(client.getId(), pk.getFullName(), client, verifyCodeStr == null ? null : verifyCodeStr.getBytes("utf-8") );
			
			client.setUser(user);
			//放入节点管道表
			Node node = new Node(client);
			//设置标志节点
			client.markPos(node);
			// The client is listed before the handshake. On failure it is closed, which unlinks it.
			nodeSessions.add(node, false);
			SyncLockManager slm = SyncLockManager.getInstance();
			NReq_Node_Connect req = new NReq_Node_Connect(getFullName(), pk.key);
			// Waits for the connect reply or until SERVER_REQ_EXPIRE_PERIOD runs out.
			PResult result = slm.request(req, client, SERVER_REQ_EXPIRE_PERIOD);
			int rs = result.getResultCode();
			switch(rs){
			case NRsp_Node_Connect.CONNECT_OK:
				// A connected link never expires.
				client.setExpire(0, -1);//设置不过期
				if(this.rebindListener != null) this.rebindListener.onEvent(rs, client);
				break;
			case NRsp_Node_Connect.CONNECT_ERROR:
				String msg = result.getErrorMessage();
				Log.println("连接失败："+msg);
				client.close();
				// Setting client to null makes the method return null after the break.
				client = null;
				if(this.rebindListener != null) this.rebindListener.onEvent(rs, msg);
				break;
			case NRsp_Node_Connect.CONNECT_REDIRECT:
				// The result data is the key to try instead; this client is closed and the new key
				// is dialled recursively.
				pk = (PipeKey)result.getResultData();
				client.close();
				return createNodePipe(pk);
			default:
				Log.println("连接失败："+rs);
				client.close();
				// The listener gets the closed client, then null is returned.
				if(this.rebindListener != null) this.rebindListener.onEvent(rs, client);
				client = null;
			}
			return client;
		} catch (Exception exp) {
			Log.println(exp.toString());
			// Any exception closes a client that was already made, and null is returned.
			if(client != null) client.close();
			return null;
		}
	}
	/**
	 * 关闭所有会话
	 */
	public void closeAllSessions() {
		Node next;
		// next is read before close, since closing may unlink the node.
		for(Node node = sessions.getFirst(); node != null; node = next){
			next = node.next;
			Session session = (Session)node.data;
			session.close();
		}
	}
	/**
	 * 停止
	 */
	public void stop(){
		beActived = false; //停止运行
		closeAllSessions(); //关闭所有会话
		// Node sessions left the sessions chain when they were bound or dialled, so they are
		// closed here.
		for(Node node = nodeSessions.removeFrom(true); node != null; node = nodeSessions.removeFrom(true)){
			((Session)node.data).close();
		}
		if(multiPipeServer != null)multiPipeServer.close();
		workerManager.stop();
	}

	/*
	 * (non-Javadoc)
	 * @see com.lx.work.Workshop#getNextTask()
	 */
	public synchronized Task getNextTask() { //从自由任务表中移除一个移动到繁忙列表中
		// Takes the first free task; with none free, workers get null.
		Node node = freeTasks.removeFrom(true);
		if(node == null)return null;
		// The same node is moved, so the mark the task holds stays valid.
		processingTasks.add(node, false);
		return (Task)node.data;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lx.work.Workshop#report(com.lx.work.Task)
	 */
	public synchronized void report(Task task) {
		// A task whose node was already unlinked, as rebindNodePipe does, has it unlinked again
		// here.
		Node node = task.getMarkPos();
		if(node != null)node.removeFromBindChain();
		// A task with TASK_STATUS_END set is dropped here, since it is already unlinked and is not
		// put back on the free list.
		if(!task.checkStatus(Task.TASK_STATUS_END)){//如果该任务可用，则放入自由列表
			freeTasks.add(node, false);
		}
	}
	//运行线程
	public void run() {
		while(beActived){
			try {
				Thread.sleep(sleepTime);
				Node next;
				// next is read before close, as closing can unlink the node from sessions.
				for (Node node = sessions.getFirst(); node != null; node = next ) {
					next = node.next;
					Session session = (Session)node.data;
					if (session.isExpired()) { //过期会话
						Log.println("session is expired....."+sessions.getCount());
						session.close();
					}
				}
			} catch (Exception exp) {
			}
		}
	}
}
