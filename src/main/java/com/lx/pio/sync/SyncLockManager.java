package com.lx.pio.sync;

import com.lx.pio.PResult;
import com.lx.pio.Session;
import com.lx.util.Chain;
import com.lx.util.Log;
import com.lx.util.Node;

public class SyncLockManager
{
	static SyncLockManager syncLockManager;
	int lockerIdCount = 0;
	Chain lockers = new Chain();
	Thread lockerThread;
	
	int lockerSleepTime = 5000;
	boolean lockerBeActived = false;
	long lastBusyTime = System.currentTimeMillis();
	
	public final static int AUTO_DESTROY_FREE_TIME = 300000;// 5分钟
	
	public static final synchronized SyncLockManager getInstance()
	{
		if (syncLockManager == null)
		{
			syncLockManager = new SyncLockManager();
		}
		return syncLockManager;
	}
	
	public SyncLockManager()
	{
		
		this.lockerThread = new Thread(new Runnable()
		{
			
			@Override
			public void run()
			{
				locker_run();
			}
		});
		this.lockerThread.start();
	}
	
	public SyncLocker popupSyncLocker(int id)
	{
		Node next;
		for (Node node = lockers.getFirst();node != null;node = next)
		{
			// next is read first because the node may be unlinked from the chain.
			next = node.next;
			SyncLocker srl = (SyncLocker)node.data;
			if (srl.id == id)
			{
				node.removeFromBindChain();
				return srl;
			}
		}
		return null;
	}
	
	public PResult request(SyncProtocol ptl,Session session,long timeout) throws Exception
	{
		// The id goes into the protocol and into the locker with the same value, so
		// popupSyncLocker can match a reply carrying that id. The counter wraps to 0 once it
		// passes 100000000. Taking the id and listing the locker share the class lock with
		// getInstance and the idle end in locker_run: ids stay unique, and a manager that has
		// ended hands the request to the live one, where SyncRsp looks for the reply.
		SyncLocker srl = null;
		Node node = null;
		synchronized (SyncLockManager.class)
		{
			if (syncLockManager == this)
			{
				ptl.setWptlId(lockerIdCount);
				srl = new SyncLocker(lockerIdCount, timeout);
				lockerIdCount++;
				if (lockerIdCount > 100000000)
				{
					lockerIdCount = 0;
				}
				
				node = new Node(srl);
				lockers.add(node, false);
			}
		}
		if (node == null)
		{
			return getInstance().request(ptl, session, timeout);
		}
		
		try
		{
			session.sendData(ptl.getPackData());
			
			return srl.getResult();
		}
		finally
		{
			// The locker is unlinked once a result is obtained or sending fails, so the checker
			// stops visiting it.
			node.removeFromBindChain();
		}
	}
	
	public void locker_run()
	{
		lockerBeActived = true;
		while (lockerBeActived)
		{
			try
			{
				Thread.sleep(lockerSleepTime);
				// 检查并更新状态
				if (lockers.getCount() == 0)
				{
					// The thread checks every 5000 ms. After 300000 ms with no lockers it ends and
					// clears the singleton, so the next getInstance builds a new manager with a
					// new thread.
					if (System.currentTimeMillis() - lastBusyTime >= AUTO_DESTROY_FREE_TIME)
					{
						synchronized (SyncLockManager.class)
						{
							// A request may have listed a locker since the count was read.
							if (lockers.getCount() == 0)
							{
								lockerBeActived = false;
								syncLockManager = null;
							}
						}
					}
				}
				else
				{
					// lastBusyTime only moves while lockers are pending, so the idle time counts
					// from the last check that saw one.
					lastBusyTime = System.currentTimeMillis();
				}
				
				Node next;
				for (Node node = lockers.getFirst();node != null;node = next)
				{
					next = node.next;
					
					SyncLocker srl = (SyncLocker)node.data;
					
					srl.checkExpire();
				}
				
			}
			catch(Exception exp)
			{
				Log.println("locker run(),errro:");
				Log.println(exp);
			}
		}
		
	}
}
