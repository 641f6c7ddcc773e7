/*
 * Session ties one client connection (a Route) to the protocol handlers installed on it and to an
 * optional User. When built with a route, it takes a fresh id from a shared IdCreater, pushes that
 * id to the route and registers itself as the route's listener, so route error and close events
 * come back through onEvent and end the session. Incoming packets pass through deliver, which
 * reads a leading protocol id, finds the installed Protocol and lets it unpack the rest. close
 * releases the route, the bind-chain node and the user in that order, and runs its body only once.
 */
package com.lx.pio;

import com.lx.util.D16Tree;
import com.lx.util.IdCreater;
import com.lx.util.Listener;
import com.lx.util.Log;
import com.lx.util.Node;
import com.lx.util.StringCombine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * 用户会话层代表一条和客户端的连接,它绑定了底层连接(pipe),一系列协议包(protocol)和用户(user).
 * 
 * 一般认为一个可靠的有状态的逻辑意义上的连接概念是用"会话"(session)来表示的.
 */
public class Session implements Deliverable, Listener{
	protected long id;//session唯一ID,保留id,可以用于标识client
	Node markPos;//标记所绑定pipe在服务器保存的pipe列表中同一结点以实现快捷的发现/删除/添加
	protected Route route;//逻辑通道
	protected User user;//关联的用户
	public static final int EVENT_LOGINED = 4;//登陆成功事件

	D16Tree protocols = new D16Tree(0,null ); //协议id到协议对象的映射树
	/**
	 * Stays false until setExpire gets a non-negative period, so isExpired returns false for a
	 * session that never had an expiry set.
	 */
	boolean expireCheck=false;
	long startTime;//数据开始时间
	int expireTime=0;//数据过期时间
	public static final int FLAG_LOGINED = 0x01;
	int flags;//session上的标志位
	boolean sessionClosed = false;//是否已经被关闭过

	/**
	 * Static, so every session and subclass draws its id from the same creator.
	 */
	protected static final IdCreater  idCreator = new IdCreater();

	/**
	 * Leaves route null: the buffer-size getters then return 0 and the setters do nothing, but
	 * sendData and sendDataAndClose need a route.
	 */
	protected Session() {//由子类重载实现
		id = idCreator.createId();
	}

	public Session(Route r) {
		id = idCreator.createId();
		route = r;
		// The id is handed to the route before the listener is registered, so the route already
		// carries the session id when it first reports an event.
		route.setId(id);
		route.setListener(this);
	}

	public Route getRoute(){
		return route;
	}

	public void setUser(User u) {
		user = u;
		// Gives the user a back-link to this session; close later clears it with setSession(null).
		if (user!=null) user.setSession(this);
	}

	public User getUser() {
		return user;
	}

	public long getId() {
		return id;
	}

	public void markPos(Node n) {
		markPos = n;
	}

	public Node getMarkPos() {
		return markPos;
	}

	public int getRecBufferSize( ) throws Exception{
		if (route!=null) return route.getRecBufferSize();
		else return 0;
	}

	public void setRecBufferSize(int size)throws Exception{
		if (route!=null) route.setRecBufferSize(size);
	}

	public int getSendBufferSize()throws Exception{
		if (route!=null) return route.getSendBufferSize();
		else return 0;
	}

	public void setSendBufferSize(int size)throws Exception{
		if (route!=null) route.setSendBufferSize( size);
	}

	public int sendData(byte[] b) {
		return route.sendData(b);
	}
	
	public int sendDataAndClose(byte[] b) {
		return route.sendDataAndClose(b);
	}

	
	/**
	 * Example: setExpire(now, 30000) makes isExpired true once more than 30000 ms have passed
	 * since now; a negative period turns checking off, though the value is still stored.
	 */
	public void setExpire(long time,int period_in_millsec){//设置会话有效期,负数表示不检查
		if (period_in_millsec<0) {
			expireCheck = false;
		}
		else {
			expireCheck = true;
		}
		startTime = time;
		expireTime = period_in_millsec;
	}

	public boolean isExpired()
	{
		if (expireCheck) {
			// Strictly greater, so at exactly expireTime ms elapsed the session is not yet
			// expired.
			if (System.currentTimeMillis()-startTime>expireTime) 
				return true;
		}
		
		return false;
	}

	public void setFlag(int flag) {//设置会话标志位
		flags|=flag;
	}

	public void clearFlag(int flag) {
		flags &= (~flag);
	}

	/**
	 * True only when every bit of flag is set: with flags 0x01, checkFlag(0x01) is true but
	 * checkFlag(0x03) is false; checkFlag(0) is always true.
	 */
	public boolean checkFlag(int flag) {
		if ((flags&flag)==flag) return true;
		return false;
	}
	
	public synchronized void onEvent(int type, Object obj) {
		// Once the session is closed, every event is ignored. The five route events all close the
		// session, and other types do nothing.
		if ( sessionClosed) return;
		
		switch ( type ){
			case Route.EVENT_VERIFY_ERROR://错误事件,关闭会话
			case Route.EVENT_READ_ERROR:
			case Route.EVENT_WRITE_ERROR:
			case Route.EVENT_CLOSED:
			case Route.EVENT_TIMEOUT_ERROR:
				Log.println( StringCombine.combine(new String[]{
						"-----!!!session ",Long.toString(id),
						" envent onEvent,error:" ,
						Integer.toString(type)}));
				close();
				break;
			default:
				;
		}
		
	}

	public void install(Protocol ptl) {
		// A protocol installed under an id already in use replaces the earlier one.
		protocols.setData(ptl.getId(), ptl);
	}

	Protocol find(int id) {
		return (Protocol)protocols.getData(id);
	}

	public boolean uninstall(int id) {
		Object ptl = protocols.getData(id);
		if (ptl != null) {
			// Clears the slot by storing null; returns false when nothing was installed under id.
			protocols.setData(id, null);
			return true;
		}

		return false;
	}

	public void uninstallAll() {
		// Replaces the whole tree instead of clearing entries one by one.
		protocols = new D16Tree(0,null);
	}

	public void deliver(PackData pd) {//初步的映射解析过程
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		
		try {
			// A zero-length packet is skipped without any protocol lookup.
			if (pd.getLength()>0) {
				bais = new ByteArrayInputStream(pd.getData());
				dis = new DataInputStream(bais);
		
				// The first four bytes form a big-endian protocol id: bytes 00 00 01 02 give
				// 0x102. Fewer than four bytes throws EOFException, which the catch below logs.
				int idx = dis.readInt();
				Protocol ptl = find(idx);
				if (ptl != null) {
					// The user's action time moves forward only for packets that reach an
					// installed protocol.
					if (user!=null) user.updateActionTime(System.currentTimeMillis());
					// unpack reads the rest of the same stream and receives this session, for
					// example so it can send replies.
					ptl.unpack(dis, this);
				}
				else {//未安装的协议
					Log.println("protocol is not install:0x"+Integer.toHexString(idx));//debug output
					
				}
			}
		}catch (Exception exp){
			// Read or unpack errors are logged and swallowed, so a bad packet does not close the
			// session.
			Log.println("session deliver,error:");
			Log.println(exp);//debug output
		}finally{
			if ( dis != null ) {
				try {
					dis.close();
					dis = null;
				}catch(Exception exp){
				}
			}
			if ( bais != null ) {
				try {
					bais.close();
					bais = null;
				}catch(Exception exp){
				}
			}
		}
	}

	public boolean isClosed(){
		return sessionClosed;
	}

	public void close() {//需要被确保只有一个进程可以关闭它,可以重载
		// sessionClosed is set before the route is closed, so any event the route raises while
		// closing finds the session closed and onEvent ignores it.
		if (sessionClosed) return ;
		sessionClosed = true;
		if (route != null && !route.isClosed() ) {
			route.close();
		}
		Node n = getMarkPos();
		// Unlinks the node that was stored through markPos.
		if (n!=null) n.removeFromBindChain();
		
		//logout the user,clear the session-user relation
		try {
			// If logout throws, setSession(null) is skipped; the error is printed and does not
			// leave close.
			if (user!=null)  {
				user.logout();
				user.setSession(null);
			}
		}catch(Exception exp){
			exp.printStackTrace();
		}
	}
}
