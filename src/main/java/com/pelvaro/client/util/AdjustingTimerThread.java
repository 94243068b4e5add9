package com.pelvaro.client.util;

/**
 * A timer like TimerThread that shortens the next wait by the time
 * spent in `onTick' and counts the ticks that processing overran.
 * If the previous tick overran, a subsequent tick may be sent too soon.
 *
 * Each "tick" is actually processed synchronously, so be wary of doing any
 * lengthy processing in `onTick'.
*/
public class AdjustingTimerThread extends TimerThread
{
    /**
     * Guarded by this; the count grows on the timer thread and is read and reset by
     * takeMissedTicks.
     */
    private int missedTicks;

    /** Constructs new adjusting timer tick thread.
     *
     *  @param listener listener to notify on each timer tick
     *  @param intervalMs time interval between ticks, in milliseconds
     *  @param tg thread group
     *  @param name thread name
     */
    public AdjustingTimerThread(TickListener listener, int intervalMs, ThreadGroup tg, String name )
    {
        super(listener, intervalMs, tg, name);
    }

    /** Constructs new adjusting timer tick thread.
     *
     *  @param listener listener to notify on each timer tick
     *  @param intervalMs time interval between ticks, in milliseconds
     */
    public AdjustingTimerThread(TickListener listener, int intervalMs)
    {
        super(listener, intervalMs);
    }

    /** Constructs new adjusting timer tick thread.
     *
     *  @param listener listener to notify on each timer tick
     *  @param intervalMs time interval between ticks, in milliseconds
     *  @param name thread name
     */
    public AdjustingTimerThread(TickListener listener, int intervalMs, String name )
    {
        super(listener, intervalMs, name);
    }

    /** Returns the number of ticks missed since the previous call
     *  and resets the counter to zero.
     */
    public synchronized int takeMissedTicks()
    {
        int m = missedTicks;
        missedTicks = 0;
        return m;
    }

    /** Resets the desired timer interval -- cannot happen until at
     *  least the next timer tick.
     */
    public synchronized void setIntervalMs(int intervalMs)
    {
        this.intervalMs = intervalMs;
    }

    /** Main loop of the thread that waits out the remainder of the interval,
     *  then calls <tt>onTick()</tt> of the <tt>listener</tt>.
     */
    public void run()
    {
        long start = 0;
        // The first wait uses the interval as it was when run started.
        long wait = intervalMs;

        while (running)
        {
            try
            {
                synchronized(this)
                {
                    wait(wait);
                }
            }
            catch (InterruptedException ie)
            {
                // ignore
            }

            if (running)
            {
                start = System.currentTimeMillis();
                listener.onTick(this);
                long end = System.currentTimeMillis();
                long duration = end - start;
                synchronized(this)
                {
                    // e.g. interval 100 and onTick taking 250 ms add 2 missed ticks, and the next
                    // wait is 50 ms. A zero interval would divide by zero.
                    missedTicks += (int)(duration / intervalMs);
                    wait = intervalMs - (duration % intervalMs);
                }
            }
        }
    }
}
