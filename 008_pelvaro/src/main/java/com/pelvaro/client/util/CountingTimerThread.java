/*
 * Runs the same wait-and-tick loop as TimerThread, but after each tick it adds how many whole
 * intervals onTick took to a counter and shortens the next wait to stay on the interval grid.
 * consumeCount reads and clears that counter under the lock the loop holds except while waiting.
 */
package com.pelvaro.client.util;

public class CountingTimerThread extends TimerThread {
	private int count;

	public CountingTimerThread(TickListener listener, int interval,
			ThreadGroup group, String name) {
		super(listener, interval, group, name);
	}

	public CountingTimerThread(TickListener listener, int interval) {
		super(listener, interval);
	}

	public CountingTimerThread(TickListener listener, int interval, String name) {
		super(listener, interval, name);
	}

	// Named consume count as it will read and then reset the count value
	public synchronized int consumeCount() {
		int result = count;
		count = 0;
		return result;
	}

	public synchronized void setInterval(int interval) {
		this.interval = interval;
	}

	public synchronized void run() {
		long tickTime = 0;
		long remainingInterval = interval;
		try {
			while (running) {
				wait(remainingInterval);
				if (running) {
					long start = System.currentTimeMillis();
					listener.onTick(this);
					tickTime = System.currentTimeMillis() - start;
					// Example: interval 100 and a 250 ms tick add 2 to count and make the next
					// wait 50 ms, while a 30 ms tick adds 0 and waits 70 ms.
					count += (int) (tickTime / interval);
					remainingInterval = interval - (tickTime % interval);
				}
			}
		} catch (InterruptedException ignoredException) {
			// Ignore this
		}
	}
}
