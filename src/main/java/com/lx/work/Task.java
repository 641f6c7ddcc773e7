/*
 * Base class for units of work run by a Worker. Status is a bit set, so states such as DOING and
 * DONE add up rather than replace each other, and subclasses supply the work in run.
 */
package com.lx.work;

import com.lx.util.Node;

public abstract class Task
{
	long id;

	public static final int TASK_STATUS_NULL = 0;
	public static final int TASK_STATUS_READY = 0x00000001;//就绪
	public static final int TASK_STATUS_DOING = 0x00000002;//处理中 //在Worker.run中设置
	public static final int TASK_STATUS_DONE = 0x00000004;//完成 //在Worker.run中设置
	public static final int TASK_STATUS_PAUSED = 0x00000008;//被暂时停掉
	public static final int TASK_STATUS_CANCELED = 0x00000010;//被干掉
	public static final int TASK_STATUS_ERROR = 0x00000020;//出错
	public static final int TASK_STATUS_FINISHED = 0x00000040;//整个过程完全结束
	public static final int TASK_STATUS_END = 0x00000080;//结束状态，不可以变了...

	int status = TASK_STATUS_NULL;
	Node markPos;

	public Task(){}
	public Task(long id){this.id = id;}
	public void setId(long id)
	{
		this.id = id;
	}
	public long getId()
	{
		return id;
	}
	public synchronized void setStatus(int s)
	{
		// OR-ing keeps earlier bits: after DOING and then DONE, status is 0x6.
		status |= s;
	}
	public void clearStatus(int s)
	{
		status &= ~s;
	}
	public void clearAllStatus()
	{
		status = 0;
	}
	public int getStatus()
	{
		return status;
	}
	public boolean checkStatus(int s)
	{
		// True only if every bit of s is set; checkStatus(TASK_STATUS_NULL) is always true because
		// s is 0.
		if((status & s) == s)
		{
			return true;
		}
		return false;
	}
	public void markPos(Node mp)
	{
		markPos = mp;
	}
	public Node getMarkPos()
	{
		return markPos;
	}



	/**
	 * Called on the worker's thread with that worker's id; an exception marks the task ERROR
	 * instead of ending the worker.
	 */
	public abstract void run(int workerId);
}
