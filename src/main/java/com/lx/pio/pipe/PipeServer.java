/*
 * PipeServer is the base for servers that accept pipes: subclasses supply start, stop and
 * isStarted and pass each new pipe to bind. bind asks the PipeBinder to take the pipe and records
 * accepted pipes in a Chain, giving each pipe its node through markPos. close runs stop, then
 * closeAllPipes, only on its first call.
 */
package com.lx.pio.pipe;

import com.lx.pio.Pipe;
import com.lx.util.Chain;
import com.lx.util.Node;

public abstract class PipeServer {
	PipeBinder  pipeBinder;
	/**
	 * Default cap on pipes held at once; bind refuses new pipes once the count reaches it.
	 */
	int maxPipeConnect=10000;
	Chain pipes = new Chain() ;
	protected boolean isStarted=false;
	int id;//可以由所属multipipeserver自动获得
	boolean isClosed = false;
	
	public PipeServer( ) {
	}
	
	public PipeServer( int id ) {
		setId( id );
	}

	public void setId(int id  ){
		this.id = id;
	}
	public int getId(){
		return id;
	}
	
	public PipeServer(PipeBinder pl) {
		pipeBinder = pl;
	}
	
	public void setPipeBinder(PipeBinder pl){
		pipeBinder = pl;
	}

	public void setMaxPipeCount(int count) {
		maxPipeConnect = count;
	}
	
	public int getMaxPipeCount() {
		return maxPipeConnect;
	}
	
	public int getPipCount() {
		return pipes.getCount();
	}

	public Chain getPipes() {
		return pipes;
	}
	public  synchronized void closeAllPipes() {//在服务器关闭时需要调用
		Node n = pipes.getFirst() ;
		while ( n!= null ) {
			// Taken before p.close(), so the walk does not depend on the node after its pipe is
			// closed.
			Node next = n.next;
			Pipe p = (Pipe) n.data;	
			try{
				p.close();
			}catch(Exception exp){
			}
				n = next;
		}
		// Runs after the loop, so the chain ends empty even when some close failed.
		pipes.removeAll();
	}
	
	public void close(){
		// isClosed is never reset, so close runs its body only once per server.
		if ( isClosed ) return;
		isClosed  = true;
		try{
			stop();
		}catch(Exception e){
		}
		closeAllPipes();
	}

	protected boolean bind(Pipe p) {
		// A pipe is accepted while the count is below maxPipeConnect. If this returns false, the
		// caller keeps the pipe and must close it.
		if ( pipeBinder!= null && pipes.getCount() < maxPipeConnect) {
			if (pipeBinder.bind(p)) {
				// The node is recorded only after the binder accepts, so refused pipes never count
				// toward maxPipeConnect.
				Node n = new Node(p);
				pipes.add(n,false);
				// Lets the pipe find its own node later without searching the chain.
				p.markPos(n);
				return true;
			}
			else{
				return false;
			}
		}
		return false;
	}

	public abstract void start() ;

	public abstract void stop() ;
	
	public abstract boolean isStarted();
}
