/*
 * Background thread that waits resTmo milliseconds between calls to its TimerUser's tick until
 * stopTimer clears the run flag.
 */
package com.pelvaro.client;

public class TimerThread
extends Thread {
	private TimerUser lsr;
	private int resTmo;
	private boolean runFlg;

	public TimerThread(TimerUser tu, int to, ThreadGroup tg, String name) {
		super(tg, name);
		lsr = tu;
		resTmo = to;
		runFlg = true;
	}

	public TimerThread(TimerUser tu, int to) {
		lsr = tu;
		resTmo = to;
		runFlg = true;
	}

	public TimerThread(TimerUser tu, int to, String name) {
		super(name);
		lsr = tu;
		resTmo = to;
		runFlg = true;
	}

	public synchronized void run() {
		try {
			while (runFlg) {
				// wait releases the monitor and stopTimer's notify ends it early; the flag is
				// checked again so no tick follows a stop, and a timeout of 0 waits until
				// notified.
				this.wait(resTmo);
				if (runFlg) {
					lsr.tick(this);
				}
			}
		} catch (InterruptedException ie) {
			return;
		}
	}

	public synchronized void stopTimer() {
		runFlg = false;
		this.notify();
	}
}
