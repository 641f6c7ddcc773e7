/*
 * MultiPipeServer groups several PipeServers in a D16Tree keyed by ids it assigns on add, and
 * gives every one of them the same PipeBinder. start and close walk all stored servers in tree
 * order.
 */
package com.lx.pio.pipe;

import com.lx.util.D16Leaf;
import com.lx.util.D16Tree;

public class MultiPipeServer {
	PipeBinder pipeBinder;
	protected boolean isStarted=false;
	D16Tree pipeServers ;
	
	
	public MultiPipeServer(PipeBinder pb){
		pipeServers = new D16Tree(0,null);
		pipeBinder = pb;
	}
	
	public synchronized void addPipeServer(PipeServer ps){
		if ( ps == null ) return;
		// The new server gets one more than the highest id stored so far: with ids 1 and 2
		// present, it gets 3.
		int maxId = pipeServers.getMaxId();
		ps.setId(maxId+1);
		pipeServers.setData(ps.id,ps);
		ps.setPipeBinder(pipeBinder);
	}
	
	public PipeServer getPipeServer(int id){
		return (PipeServer)pipeServers.getData(id);
	}
	
	public void setPipeBinder(PipeBinder pb){
		pipeBinder = pb;
	}
	
	public void start(){
		try{
			D16Leaf leaf_ps = pipeServers.firstLeaf();
			while( leaf_ps != null ){
				// The next leaf is fetched before the current server is handled.
				D16Leaf next = leaf_ps.nextLeaf();
				PipeServer ps = (PipeServer)leaf_ps.data;
				// Set again here, so a binder changed through setPipeBinder after adding still
				// reaches each server.
				ps.setPipeBinder(pipeBinder);
				// Servers already started are skipped. An exception from any server ends the walk
				// and is swallowed, so later servers stay unstarted.
				if ( !ps.isStarted()) ps.start();
				leaf_ps = next;
			}
		}catch(Exception e){
		}
	}
	
	public void close(){
		try{
			D16Leaf leaf_ps = pipeServers.firstLeaf();
			while( leaf_ps != null ){
				D16Leaf next = leaf_ps.nextLeaf();
				PipeServer ps = (PipeServer)leaf_ps.data;
				ps.close();
				leaf_ps = next;
			}
		}catch(Exception e){
		}
	}
}
