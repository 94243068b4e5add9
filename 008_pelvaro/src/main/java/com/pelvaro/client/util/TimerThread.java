package com.pelvaro.client.util;

/**
 * This thread calls onTick on a TickListener at given intervals.
 * This implementation uses wait() instead of sleep() so notifying the thread
 * will cause an immediate tick rather than waiting for the interval to pass.
 * <p>
 * This class is not reusable.  Once instances are created, started, and
 * stopped, they can not be restarted.
 */


public class TimerThread extends Thread {
  protected TickListener listener;
  protected int       interval;
  /**
   * Read and written only under the thread's monitor, which run() holds except while waiting.
   */
  protected boolean   running;

  
  public TimerThread(
    TickListener listener,
    int          interval,
    ThreadGroup  group,
    String       name
  ) {
    super(group, name);

    this.listener = listener;
    this.interval = interval;
    this.running = true;
  }

  
  public TimerThread(TickListener listener, int interval) {
    this.listener = listener;
    this.interval = interval;
    this.running = true;
  }

    
  public TimerThread(
    TickListener listener,
    int          interval,
    String       name
  ) {
    super(name);

    this.listener = listener;
    this.interval = interval;
    this.running = true;
  }

    
  /**
   * Holds the monitor for the whole loop; wait() releases it, so stopRunning() or notify() can
   * wake the thread early.
   */
  public synchronized void run() {
    try {
      while (running) {
        wait(interval);
        // Rechecked after waking so a stop request never triggers a final tick.
        if (running)
          listener.onTick(this);
      }
    } catch (InterruptedException ignoredException) {
      // Ignore this
    }
  }

  
  /**
   * Sets the flag before notify so the woken loop sees it and exits without ticking.
   */
  public synchronized void stopRunning() {
    running = false;
    notify();
  }
}
