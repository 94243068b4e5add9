package com.pelvaro.client.util;

/**
 * A simple timer, which references a TickListener object and notifies
 * that listener of each "tick" after a regular time period. The
 * timing is fuzzy, so the tick may be sent somewhat later.
 *
 * Each "tick" is actually processed synchronously, so be wary of doing any
 * lengthy processing in `onTick'.
*/
public class TimerThread extends Thread
{
    protected TickListener listener;
    protected int intervalMs;
    protected volatile boolean running;

    /** Constructs new timer tick thread.
     *
     *  @param listener listener to notify on each timer tick
     *  @param intervalMs time interval between ticks, in milliseconds
     *  @param tg thread group
     *  @param name thread name
     */
    public TimerThread(TickListener listener, int intervalMs, ThreadGroup tg, String name ) {
        super(tg, name);
        this.listener = listener;
        this.intervalMs = intervalMs;
        this.running = true;
    }

    /** Constructs new timer tick thread.
     *
     *  @param listener listener to notify on each timer tick
     *  @param intervalMs time interval between ticks, in milliseconds
     */
    public TimerThread(TickListener listener, int intervalMs) {
        super();
        this.listener = listener;
        this.intervalMs = intervalMs;
        this.running = true;
    }

    /** Constructs new timer tick thread.
     *
     *  @param listener listener to notify on each timer tick
     *  @param intervalMs time interval between ticks, in milliseconds
     *  @param name thread name
     */
    public TimerThread(TickListener listener, int intervalMs, String name ) {
        super(name);
        this.listener = listener;
        this.intervalMs = intervalMs;
        this.running = true;
    }

    /** Main loop of the thread that sleeps <tt>intervalMs</tt> milliseconds, then
     *  calls <tt>onTick()</tt> of the <tt>listener</tt>.
     */
    public void run( ) {
        // The wait runs under the monitor, so stopLoop's notify can wake it. A spurious or early
        // wake can make a tick come early.
        while (running) {
            try {
                synchronized(this) {
                    wait(intervalMs);
                }
            } catch (InterruptedException ie) {
                // ignore
            }
            // Checked again so no tick fires after stopLoop.
            if (running)
                listener.onTick(this);
        }
    }

   /** Signals thread to finish as soon as possible and notifies it if it is waiting */
    public synchronized void stopLoop() {
        // Takes the same monitor as the wait, so the notify cannot be lost between the running
        // check and the wait.
        running = false;
        notify();
    }

}
