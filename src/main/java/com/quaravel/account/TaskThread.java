/*
 * Thread that runs the given task once on its own thread.
 */
package com.quaravel.account;

class TaskThread extends Thread {
	private final Runnable task;

	TaskThread(Runnable task) {
		super();
		this.task = task;
	}

	@Override
	public void run() {
		task.run();
	}
}
