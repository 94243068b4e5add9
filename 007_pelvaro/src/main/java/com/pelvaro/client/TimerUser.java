/*
 * Receives each interval's callback from TimerThread, passed the firing thread.
 */
package com.pelvaro.client;

public interface TimerUser {
	public void tick(TimerThread tt);
}
