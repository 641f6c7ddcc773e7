/*
 * Runs one task at a time on its own thread, which the first excute starts. Each loop pass sleeps,
 * then runs the current task unless it is null or the worker is paused, and sets status bits on
 * it. It then clears the task and reports to the manager, which makes the worker reusable. stop
 * only clears a flag, so the thread ends at its next loop check.
 */
package com.lx.work;

import com.lx.util.Log;
import com.lx.util.Node;

/**
 *
 * 此类负责 处理少量任务的一个工人
 * 	它负责一个task对象，当它被分配到这个对象后，它会按照指定的sleep时间检查并执行这个任务的run方法
 * 	当该任务完成后，它会自动向自己的老板报道，然后通过manager的report方法进行返回自己
 *
 * 线程的处理操作
 * */
public class Worker implements Runnable
{

	int id;
	Thread myThread;
	// Set by the manager's thread and read by this worker's own thread.
	volatile boolean beActivied = false;
	volatile boolean bePaused = false;
	/**
	 * Polling delay in milliseconds; a newly assigned task can wait this long before it starts.
	 */
	int sleepTime = 100;
	int maxWorkPerTime = 1;
	int maxTaskPerTime = 1;
	/**
	 * Written by the manager thread in excute and read here on the worker thread.
	 */
	volatile Task task;

	Manager manager;

	Node markPos;
	/**
	 * Set at construction and after each task; expireCheck compares the current time against it.
	 */
	long lastFreeTime;
	long lastBusyTime;

	int priority = Thread.NORM_PRIORITY;

	public Worker(int i){id = i;lastFreeTime = System.currentTimeMillis();}
	public Worker(int i,Manager m)
	{id = i;lastFreeTime = System.currentTimeMillis();manager = m;

	}
	public Worker(int i,Manager m,int maxPriority)
	{id = i;lastFreeTime = System.currentTimeMillis();manager = m;priority = maxPriority;}

	public int getId()
	{
		return id;
	}

	public void setMarkPos(Node mp)
	{
		markPos = mp;
	}
	public Node getMarkPos()
	{
		return markPos;
	}

	public void setManager(Manager m)
	{
		manager = m;
	}

	public void setSleepTime(int st)
	{
		sleepTime = st;
	}
	public int getSleepTime()
	{
		return sleepTime;
	}
	public void setMaxWorkPerTime(int max)
	{
		maxWorkPerTime = max;
	}
	public int getMaxWorkPerTime()
	{
		return maxWorkPerTime;
	}
	public void setMaxTaskPerWorkPerTime(int max)
	{
		maxTaskPerTime = max;
	}
	public int getMaxTaskPerWorkPerTime()
	{
		return maxTaskPerTime;
	}
	public void excute(Task task)
	{
		this.task = task;
		// The first task starts the thread, and later tasks reuse it.
		if(myThread == null)
		{
			start();
		}
		else
		{
			if(isPaused())
			{
				resume();
			}
		}
		lastBusyTime = System.currentTimeMillis();
	}
	public Task getCurTask()
	{
		return task;
	}

	public boolean isFree()
	{	if(task != null)
			return false;
		return true;
	}
	public long getLastFreeTime()
	{
		return lastFreeTime;
	}
	public long getLastBusyTime()
	{
		return lastBusyTime;
	}


	public void start()
	{
		// Set before the thread runs, so a stop that comes first is not undone.
		this.beActivied = true;
		myThread = new Thread(this);
		myThread.start();

		// The priority is applied after the thread has already started.
		myThread.setPriority(priority);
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
	}
	/**
	 * 循环处理分配到的task对象
	 * */
	public void run()
	{
		while(this.beActivied)
		{
			try
			{
				Thread.sleep(sleepTime);
				if(task == null || bePaused)
				{//没有任务或者被人暂停了，就哪凉快哪待着去吧
					continue;
				}
				try
				{
					task.setStatus(Task.TASK_STATUS_DOING);//改变任务状态到处理中
					task.run(id);
					// DONE is set only when run returns normally, and DOING stays set in both
					// outcomes.
					task.setStatus(Task.TASK_STATUS_DONE);//改变任务状态到处理完毕
				}
				catch(Exception exp)
				{
					task.setStatus(Task.TASK_STATUS_ERROR);//任务出错
					Log.println(exp);

				}

				//完成当前任务，你休息一会吧~
				Task curTask = task;
				// Cleared before reporting, so that a new task assigned by excute right after
				// report is not overwritten.
				task = null;
				lastFreeTime = System.currentTimeMillis();

				try
				{
					//向老板报道
					if( manager != null)
					{
						manager.report(this,curTask);
					}
				}
				catch(Exception exp)
				{
					Log.println(exp);
				}

			}
			catch(Exception exp)
			{
				//忽略sleep被打断等异常
			}
		}

	}






}
