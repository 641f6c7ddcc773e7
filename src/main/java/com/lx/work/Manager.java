/*
 * Runs a dispatcher thread that pulls tasks from a Workshop and hands each one to a Worker. It
 * reuses an idle worker from the free chain, or creates a new one when none is idle. A worker
 * given a task is put in the busy chain; when it finishes, it calls report, which moves it back to
 * the free chain and hands the task back to the workshop. About every 30 seconds the loop calls
 * expireCheck to stop workers that have been idle too long. start must be called before any
 * dispatching happens, and stop clears the loop flag and stops every worker.
 */
package com.lx.work;

import com.lx.util.Chain;
import com.lx.util.Node;

/**
 *
 * 此类负责以多线程方式进行 队列的处理操作
 * 	维护大量的任务及工人，处理线程（该线程与worker不同，它属于一个生产者的概念）会定期从workshop取任务
 * 	manager会扫描看有没有空闲的worker，没有的话会产生一个，然后给这些worker分派到的一个个任务。
 * 	空闲太久的工人会被开除。
 *
 *
 * */


public class Manager implements Runnable
{
	/**
	 * Workers holding a task, each wrapped in its own Node so that report can unlink it directly.
	 */
	Chain busyWorkers = new Chain();
	/**
	 * Idle workers, which are reused before any new Worker is created.
	 */
	Chain freeWorkers = new Chain();


	/**
	 * Limits busy workers only: dispatching stops once the busy chain reaches this size, and free
	 * workers are not counted.
	 */
	int maxWorkerSize = 500;//最大工人数
	int freeTimeForFire = 60*1000;//一个60秒，都没事干的工人

	/**
	 * expireCheck runs at most once per interval, so with the defaults a worker freed just after a
	 * check can stay alive for about 90 seconds.
	 */
	public static final int PERIOD_CHECK_FREE_TIME = 30*1000;
	long lastCheckFreeTime = System.currentTimeMillis();

	Thread myThread;
	// Set by the caller's thread and read by the dispatching thread.
	volatile boolean beActivied = false;
	volatile boolean bePaused = false;
	/**
	 * Pause between dispatch rounds in milliseconds; it is also how often a pause or a missing
	 * workshop is rechecked.
	 */
	int sleepTime = 10;
	int workerSleepTime = 10;
	Workshop workshop;

	/**
	 * Only ever increases, so ids are not reused after workers are fired.
	 */
	int workIdCount = 0;

	int workPriority = Thread.NORM_PRIORITY;

	/**
	 * Caps tasks handed out per round; with a 10 ms sleep this is at most about 100 tasks per 10
	 * ms.
	 */
	int maxTaskPerProcess = 100;//最大派出任务 --一次

	public Manager() {}
	public Manager(Workshop ws)
	{
		workshop = ws;
	}
	/**
	 * 设置要发送的工厂队列
	 * */
	public void setWorkshop(Workshop ws)
	{
		workshop = ws;
	}
	/**
	 * 设置进程sleep时间
	 * */
	public void setSleepTime(int st)
	{
		sleepTime = st;
	}
	/**
	 * 获得进程sleep时间
	 * */
	public int getSleepTime()
	{
		return sleepTime;
	}
	/**
	 *设置工人的私有线程的优先级
	 * */
	public void setWorkerPriority(int p)
	{
		workPriority = p;
	}
	/**
	 * 设置工人的sleep时间
	 *
	 * */
	public void setWorkerSleepTime(int st)
	{
		workerSleepTime = st;
	}
	/**
	 * 获得工人的sleep时间
	 *
	 * */
	public int getWorkerSleepTime()
	{
		return workerSleepTime;
	}
	/**
	 * 设置每次给工人的最大派发任务数
	 *
	 * */
	public void setMaxTaskPerProcess(int mt)
	{
		maxTaskPerProcess  = mt;
	}
	/**
	 * 获得每次给工人的最大派发任务数
	 *
	 * */
	public int getMaxTaskPerProcess()
	{
		return maxTaskPerProcess  ;
	}

	/**
	 * 设置最大工人的数量
	 * */
	public void setMaxWorkerSize(int size)
	{
		maxWorkerSize = size;
	}
	/**
	 * 获得最大工人数量
	 * */
	public int getMaxWorkerSize()
	{
		return maxWorkerSize;
	}
	/**
	 * 获得当前工人的数量
	 * */
	public int getCurWorkerCount()
	{
		return busyWorkers.getCount() + freeWorkers.getCount();
	}
	/**
	 * 获得当前忙碌工人的数量
	 * */
	public int getBusyWorkerCount()
	{
		return busyWorkers.getCount();
	}
	/**
	 * 获得空闲工人的数量
	 * */
	public int getFreeWorkerCount()
	{
		return  freeWorkers.getCount() ;
	}
	/**
	 * 设置当工人多久没有任务后开始被开除
	 * */
	public void setFreeTimeForFire(int fireTime)
	{
		freeTimeForFire = fireTime;
	}
	/**
	 * 获得当工人多久没有任务后开始被开除
	 * */
	public int getFreeTimeForFire()
	{
		return freeTimeForFire;
	}
	/**
	 * 重新设置最多工人数
	 * 这个方法就是重新设置了工人的最大申请数，并且会把当前的所有的工人都开除掉
	 * */
	public void resetWorkers(int newMaxWorkerCount)
	{
		// Workers are stopped before the new limit applies, and later rounds create workers again
		// as tasks arrive.
		fireAllWorkers();
		maxWorkerSize = newMaxWorkerCount;
	}
	/**
	 * 开除全部工人吧~~~~
	 *
	 * */

	public void fireAllWorkers()
	{
	    // stop only clears a flag that the worker reads at its next loop check, so a task already
	    // running still completes.
	    Node curNode = this.busyWorkers.getFirst();
		while(curNode != null)
		{
			Worker worker = (Worker)curNode.data;
			worker.stop();
			curNode = curNode.next;
		}
		busyWorkers.removeAll();

		curNode = this.freeWorkers.getFirst();
		while(curNode != null)
		{
			Worker worker = (Worker)curNode.data;
			worker.stop();
			curNode = curNode.next;
		}
		freeWorkers.removeAll();
	}
	public void start()
	{
		// Set before the thread runs, so a stop that comes first is not undone.
		this.beActivied = true;
		// Each call creates a new thread.
		myThread = new Thread(this);
		myThread.start();
	}
	public void pause()
	{
		this.bePaused = true;
	}
	public void resume()
	{
		this.bePaused = false;
	}

	public boolean isPaused()
	{
		return this.bePaused;
	}
	public void stop()
	{
		this.beActivied = false;
		this.fireAllWorkers();
	}
	/**
	 * 啦啦啦，我是一个分配者 :)
	 * */
	public void run()
	{
		while(beActivied)
		{
			try
			{
				// The sleep comes first, so a paused or idle loop still yields between checks.
				Thread.sleep(sleepTime);
				if(this.bePaused || this.workshop == null)
				{
					continue;
				}


				long curTime = System.currentTimeMillis();
				if(curTime - lastCheckFreeTime > PERIOD_CHECK_FREE_TIME)
				{
					lastCheckFreeTime = curTime;
					//开始检查和解雇那些闲着无聊的工人
					expireCheck();
				}



				//下面开始派工
				for(int c=0;c<maxTaskPerProcess;c++)
				{
					// Read again on every pass because report, running on worker threads, removes
					// workers from the busy chain at the same time.
					int busyCount = busyWorkers.getCount();
					if(busyCount >= maxWorkerSize)
					{//已经超过最大的工人数了，就休息去
						break;
					}

					Task curTask = workshop.getNextTask();
					if(curTask == null)
					{//没有活干了，就休息去
						break;
					}

					int freeCount = freeWorkers.getCount();

					//有活要干了，开始审批一份新工人的申请吧
					Worker worker = null;
					// A new worker starts its own thread lazily, inside excute.
					if(freeCount == 0)
					{//没有空闲的人了，那你就去申请招注一个把
						worker = new Worker(workIdCount, this,this.workPriority);
						workIdCount ++;
						worker.setSleepTime(workerSleepTime);
					}
					else
					{//有空闲的人，那你就去猎取一个
						Node workerNode = freeWorkers.removeFrom(true);
						worker = (Worker)workerNode.data;

					}
					// A fresh Node is needed because the worker's previous node was unlinked from
					// its old chain; report finds the worker through this node.
					Node markPos = new Node(worker);
					worker.setMarkPos(markPos);
					busyWorkers.add(markPos,false);
					// Returns at once; the worker picks the task up on its own thread after its
					// next sleep.
					worker.excute(curTask);


				}
			}
			catch(Exception exp)
			{
				// The exception is printed and the loop continues, so a failing workshop does not
				// end dispatching.
				exp.printStackTrace();
			}
		}

	}
	/**
	 * 检查哪些工人已经太长时间自己没有进过任务了
	 * 第一个空闲工人总是保留
	 * */
	synchronized void expireCheck()
	{
		// The first free worker is never checked. For example, with three free workers idle for
		// 70, 5 and 90 seconds and a 60-second limit, only the third is fired.
		int count = freeWorkers.getCount();
		if(count > 1)
		{
			Node curNode = freeWorkers.getFirst().next;

			long curTime = System.currentTimeMillis();
			while(curNode != null)
			{
				// The next node is saved first, so traversal can go on after the current node is
				// unlinked.
				Node temp = curNode.next;

				Worker worker = (Worker)curNode.data;
				long lastFreeTime = worker.getLastFreeTime();

				long interval = curTime - lastFreeTime;
				if(interval > freeTimeForFire)
				{//解雇的工夫到了，你个空闲太久的工人去死吧
					worker.stop();
					curNode.removeFromBindChain();//从空闲链表里摘除
				}
				curNode = temp;
			}
		}

	}
	/**
	 * 空闲了后就来给我报个道，我把工人放回空闲链表，并把任务交回workshop。
	 * */
	public synchronized void report(Worker worker,Task task)
	{
		// This is the node added to busyWorkers at dispatch; unlinking it lowers the busy count
		// that the dispatch loop checks.
		Node markPos = worker.getMarkPos();
		markPos.removeFromBindChain();
		markPos = new Node(worker);
		worker.setMarkPos(markPos);

		// The worker is back in the free chain before its task is handed back to the workshop.
		freeWorkers.add(markPos, false);

		if(workshop != null)
		{
			workshop.report(task);
		}

	}

}
