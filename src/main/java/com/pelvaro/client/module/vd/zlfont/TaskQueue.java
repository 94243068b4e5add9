/*
 * Runs at most one FontTask at a time. submit starts a task when idle and otherwise queues it
 * unless an equal task is running or queued. finish clears the running task and starts the next
 * queued task that is not already loaded. cancelAll reports every task done with no successor and
 * empties the queue. With a positive timeout, each started task gets a TimerThread whose tick ends
 * the task as if it had finished.
 */
package com.pelvaro.client.module.vd.zlfont;

import com.pelvaro.client.util.TickListener;
import com.pelvaro.client.util.TimerThread;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class TaskQueue implements TickListener {
    private FontTask current;
    private Vector pending = new Vector();
    /**
     * Running timer to the task it guards; created only for a positive timeout.
     */
    private Hashtable timers;
    private int timeoutMs;

    public static final int STARTED = 0;
    public static final int ALREADY_RUNNING = 1;
    public static final int QUEUED = 2;

    public TaskQueue(int timeoutMs) {
        this.timeoutMs = timeoutMs;
        if (timeoutMs > 0)
            timers = new Hashtable();
    }

    /**
     * The task executes inside the lock, before its timer starts. Resubmitting the running object
     * itself returns ALREADY_RUNNING without queuing it.
     */
    public synchronized int submit(FontTask task) {
        if (current == null) {
            current = task;
            current.execute();
            if (timeoutMs > 0) {
                TimerThread timer = new TimerThread(this, timeoutMs);
                timers.put(timer, task);
                timer.start();
            }
            return STARTED;
        } else if (current == task) {
            return ALREADY_RUNNING;
        } else {
            if (!current.equals(task) &&
                indexOf(task) == -1)
                pending.addElement(task);
            return QUEUED;
        }
    }

    /**
     * Appends without the duplicate check and starts nothing; a later startNext or finish must run
     * it.
     */
    public synchronized void enqueue(FontTask task) {
        pending.addElement(task);
    }

    public synchronized FontTask poll() {
        if (pending.size() > 0) {
            FontTask task = (FontTask) pending.elementAt(0);
            pending.removeElementAt(0);
            return task;
        }
        return null;
    }

    /**
     * Returns null while a task runs, so a parked task starts only on an idle queue.
     */
    public synchronized FontTask startNext() {
        if (current != null) return null;
        FontTask task = poll();
        if (task == null) return null;
        submit(task);
        return task;
    }

    /**
     * A task that is not current is just removed from the queue. Queued tasks already loaded are
     * dropped unrun. The result is the task now running, or null once the queue is empty.
     */
    public synchronized FontTask finish(FontTask task) {
        if (task == current) {
            current = null;
            FontTask next;
            do {
                if (pending.size() > 0)
                    next = poll();
                else
                    return null;
            } while (next.isLoaded());
            submit(next);
            current = next;
            return next;
        } else {
            removeQueued(task);
            return null;
        }
    }

    public synchronized void cancelAll() {
        if (current != null)
            current.onDone(null);
        current = null;
        int len = pending.size();
        for (int i = 0; i < len; i++) {
            FontTask task = (FontTask) pending.elementAt(i);
            task.onDone(null);
        }
        pending.removeAllElements();

        if (timeoutMs > 0) {
            Enumeration enumeration = timers.keys();
            while (enumeration.hasMoreElements()) {
                TimerThread timer = (TimerThread) enumeration.nextElement();
                timer.stopLoop();
                timers.remove(timer);
            }
        }
    }

    /**
     * On timeout, ends the task only if it is still running: its successor is started first and
     * then passed to onDone.
     */
    public synchronized void onTick(TimerThread source) {
        source.stopLoop();
        FontTask task = (FontTask) timers.get(source);
        timers.remove(source);
        if (task != null && task == current) {
            FontTask next = finish(task);
            task.onDone(next);
        }
    }

    private void removeQueued(FontTask task) {
        int index = indexOf(task);
        if (index != -1)
            pending.removeElementAt(index);
    }

    private int indexOf(FontTask task) {
        int len = pending.size();
        for (int i = 0; i < len; i++) {
            FontTask other = (FontTask) pending.elementAt(i);
            if (other.equals(task))
                return i;
        }
        return -1;
    }
}
