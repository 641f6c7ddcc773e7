/*
 * Supplies tasks to Manager and takes each back after its worker finishes.
 */
package com.lx.work;

public interface Workshop
{
	/**
	 * Returning null ends the current dispatch round.
	 */
	public Task getNextTask();
	public void report(Task task);
}
