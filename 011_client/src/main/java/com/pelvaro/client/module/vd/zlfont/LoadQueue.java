package com.pelvaro.client.module.vd.zlfont;

import com.pelvaro.client.util.AlarmTimer;
import com.pelvaro.client.util.TimerListener;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Prioritizes tasks as they are enqueued. The first enqueued task is given the
 * highest priority. In the current implementation, prioritization is
 * accomplished by tracking the currently running task and placing all other
 * enqueued tasks in a queue that is accessed as new tasks are submitted.
 * 
 * <p>
 * When a timeout is set, a timer is started for each task that begins running;
 * when the timer expires, the task is released from the queue.
 */
final class LoadQueue implements TimerListener
{
    /**
     * A non-positive timeout disables timers, and timers stays null, so all timer code is guarded
     * by timeout > 0.
     */
    private int timeout;
    private LoadTask current;
    private Vector queue = new Vector();
    private Hashtable timers;

    /**
     * Creates a new LoadQueue with the given timeout value. A non-positive
     * value for the timeout indicates that the load task never times out.
     */
    public LoadQueue(int timeout)
    {
        this.timeout = timeout;
        if (timeout > 0)
            this.timers = new Hashtable();
    }

    /**
     * Submit a LoadTask. If there is no currently running load task, the load
     * task that is submitted will immediately begin running. Otherwise, it will
     * queue up as long as it is not a duplicate task of either the currently
     * running task or any tasks currently in the queue.
     * 
     * @return 0 if the specified task was started, 1 if the specified task is
     *         the currently running task, 2 otherwise.
     */
    public synchronized int submit(LoadTask task)
    {
        if (current == null)
        {
            current = task;
            task.begin();
            if (timeout > 0)
            {
                // The timer is mapped to its task so that onTimerExpired can find and release that
                // task.
                AlarmTimer timer = new AlarmTimer(this, timeout);
                timers.put(timer, task);
                timer.start();
            }
            return 0;
        }
        else if (current == task)
            return 1;
        // Duplicates are judged by equals against the running task and the queue. The same
        // reference as the running task already returned 1.
        if (!current.equals(task) && indexOfQueued(task) == -1)
            queue.addElement(task);
        return 2;
    }

    /**
     * Adds the specified task to the end of the queue without submission and
     * without checking for duplicates.
     */
    public synchronized void enqueue(LoadTask task)
    {
        queue.addElement(task);
    }

    /**
     * Returns the first task in the queue, removing it from the queue. Returns
     * null if there is no queued task available.
     */
    public synchronized LoadTask dequeue()
    {
        if (queue.size() > 0)
        {
            LoadTask next = (LoadTask) queue.elementAt(0);
            queue.removeElementAt(0);
            return next;
        }
        return null;
    }

    /**
     * If and only if there is not currently a task running, and the queue has a
     * task pending, dequeues and submits the first task in the queue.
     * 
     * @return the first task in the queue, or null if no task was queued.
     */
    public synchronized LoadTask activateNext()
    {
        if (current == null)
        {
            LoadTask next = dequeue();
            if (next != null)
            {
                // current is null here, so submit always starts this task.
                submit(next);
                return next;
            }
        }
        return null;
    }

    /**
     * Releases the specified task from the queue, regardless of whether or not
     * the task is a running task or a queued task. If the task being released
     * is the same object reference as the currently running task, then the next
     * pending task that is not cancelled is started and returned. If there is
     * no available task, then this method will return null.
     */
    public synchronized LoadTask release(LoadTask task)
    {
        if (task == current)
        {
            current = null;
            do
            {
                if (queue.size() <= 0)
                    return null;
                LoadTask next = dequeue();
                // Cancelled tasks are dequeued and dropped without being aborted.
                if (!next.isCancelled())
                {
                    submit(next);
                    // submit has already set current, so this assignment only repeats it.
                    return current = next;
                }
            } while (true);
        }
        else
        {
            removeQueued(task);
            return null;
        }
    }

    /**
     * Removes all queued tasks. The current task, if any, is also stopped.
     */
    public synchronized void clear()
    {
        if (current != null)
            current.abort(null);
        current = null;
        LoadTask task;
        int size = queue.size();
        for (int i = 0; i < size; i++)
        {
            task = (LoadTask) queue.elementAt(i);
            task.abort(null);
        }
        queue.removeAllElements();
        // Cancels every outstanding timer so that none can release a task after the clear.
        if (timeout > 0)
        {
            Enumeration en = timers.keys();
            while (en.hasMoreElements())
            {
                AlarmTimer timer = (AlarmTimer) en.nextElement();
                timer.cancel();
                timers.remove(timer);
            }
        }
    }

    /* ---------- Callbacks ---------- */

    public synchronized void onTimerExpired(AlarmTimer timer)
    {
        timer.cancel();
        // A timer with no mapping, for example one left after a clear, is ignored.
        LoadTask task = (LoadTask) timers.get(timer);
        timers.remove(timer);
        if (task != null)
        {
            // Captured before release, because release clears current. Only a running task is
            // aborted, and it is handed the task that replaced it.
            boolean running = task == current;
            LoadTask next = release(task);
            if (running)
                task.abort(next);
        }
    }

    /* ---------- Internal methods ---------- */

    private void removeQueued(LoadTask task)
    {
        int i = indexOfQueued(task);
        if (i != -1)
            queue.removeElementAt(i);
    }

    private int indexOfQueued(LoadTask task)
    {
        // Matches by equals, not by reference.
        int size = queue.size();
        for (int i = 0; i < size; i++)
            if (queue.elementAt(i).equals(task))
                return i;
        return -1;
    }
}
