package com.pelvaro.client;

/**
* Generic timer thread implementation supporting a given thread group.
* 
* @see com.pelvaro.client.TimerUser
*/
public class TimerThread extends Thread {
	/** Callback to notify on each timer tick. */
	private TimerUser callback;
	/** Timer interval. */
	private int interval;

	/**
	* Construct timer thread in thread group with name.
	* @param callback timer callback
	* @param interval timer interval length, in milliseconds
	* @param group the thread group, possibly NULL to use default
	* @param description description/name of thread, possibly NULL
	*/
	public TimerThread(TimerUser callback, int interval, ThreadGroup group, String description) {
		super(group, description);
		this.callback = callback;
		this.interval = interval;
	}

	/**
	* Construct timer thread for default thread group.
	* @param callback timer callback
	* @param interval timer interval length, in milliseconds
	*/
	public TimerThread(TimerUser callback, int interval) {
		// Uses the current thread group and a generated thread name.
		this.callback = callback;
		this.interval = interval;
	}

	/**
	* Construct timer thread in default thread group with name.
	* @param callback timer callback
	* @param interval timer interval length, in milliseconds
	* @param description description/name of thread, possibly NULL
	*/
	public TimerThread(TimerUser callback, int interval, String description) {
		super(description);
		this.callback = callback;
		this.interval = interval;
	}

	/** {@inheritDoc} */
	public void run() {
		// Never exits. An interrupt only cuts the sleep short, so tick then fires early.
		while (true) {
			try {
 				// A negative interval makes sleep throw IllegalArgumentException, which ends the
 				// thread.
 				sleep(interval);
			}
			catch (InterruptedException e) {
			}
			callback.tick(this);
		}
	}
}
