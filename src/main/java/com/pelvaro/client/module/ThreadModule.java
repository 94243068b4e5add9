/*
 * Module that runs itself on one dedicated, named thread created at construction. start may be
 * called only once, since Thread.start rejects a second call, and isRunning reports whether that
 * thread is alive.
 */
package com.pelvaro.client.module;

public abstract class ThreadModule extends ProcessingModule implements Runnable
{
	private final Thread thread;
		
	protected ThreadModule(ModuleDescriptor descriptor, String  threadName)
	{
		super(descriptor);
		thread = new Thread(this, threadName);
	}

	public void start() {
		thread.start();
	}

	public void interruptThread()
	{
		thread.interrupt();
	}

	public void join(long timeout) throws InterruptedException
	{
		thread.join(timeout);
	}

	public final boolean isRunning() {
		return thread.isAlive();
	}

	public abstract void run();
}
