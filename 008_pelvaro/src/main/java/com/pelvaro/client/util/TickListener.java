/*
 * Callback the timer loop calls once per tick, passing the timer thread.
 */
package com.pelvaro.client.util;

public interface TickListener {
	public void onTick(TimerThread source);
}
