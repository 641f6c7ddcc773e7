/*
 * Tests Manager pulling tasks from a Workshop, running each on a worker thread and reporting it
 * back. A task that throws is still reported, with error status, while the others end done. stop
 * then removes all workers.
 */
package com.lx.work;

import org.junit.jupiter.api.Test;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import static org.junit.jupiter.api.Assertions.*;

class ManagerTest {
	/** A workshop that hands out its tasks once and collects them back. */
	static class Shop implements Workshop {
		/**
		 * poll returns null once the queue is empty, which tells the manager there is no work.
		 */
		final ConcurrentLinkedQueue<Task> todo = new ConcurrentLinkedQueue<>();
		final Set<Task> reported = ConcurrentHashMap.newKeySet();

		public Task getNextTask() {
			return todo.poll();
		}

		public void report(Task task) {
			reported.add(task);
		}
	}

	@Test
	void managerRunsEveryTaskOnAWorkerAndTakesItBack() throws Exception {
		Shop shop = new Shop();
		Set<Long> ran = ConcurrentHashMap.newKeySet();
		for (int i = 0; i < 20; i++) {
			shop.todo.add(new Task(i) {
				public void run(int workerId) {
					ran.add(getId());
				}
			});
		}
		// It throws from run, yet it must still be reported, with error status and not done.
		Task failing = new Task(99) {
			public void run(int workerId) {
				throw new IllegalStateException("boom");
			}
		};
		shop.todo.add(failing);
		Manager manager = new Manager(shop);
		manager.start();
		long end = System.currentTimeMillis() + 10000;
		while (shop.reported.size() < 21 && System.currentTimeMillis() < end) Thread.sleep(20);
		assertEquals(21, shop.reported.size());
		assertEquals(20, ran.size());
		for (Task t : shop.reported) {
			if (t != failing) assertTrue(t.checkStatus(Task.TASK_STATUS_DONE));
		}
		assertTrue(failing.checkStatus(Task.TASK_STATUS_ERROR));
		assertFalse(failing.checkStatus(Task.TASK_STATUS_DONE));
		assertTrue(manager.getCurWorkerCount() > 0);
		// Workers remain, but none is busy once every task is back.
		assertEquals(0, manager.getBusyWorkerCount());

		manager.stop();
		// The worker count is zero as soon as stop returns.
		assertEquals(0, manager.getCurWorkerCount());
	}
}
