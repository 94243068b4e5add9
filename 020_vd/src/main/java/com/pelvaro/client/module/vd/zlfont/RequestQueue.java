/*
 * Runs requests one at a time. schedule starts a request at once when none is current; otherwise
 * it queues the request unless an equal one is current or already queued. complete clears the
 * current request, throws away queued requests that are already ready, and starts the first one
 * that is not. With a positive timeout, every started request gets a timer thread; on expiry the
 * request is completed and its onFinished receives whatever request replaced it. Every public
 * method except the constructor synchronizes on the queue.
 */
package com.pelvaro.client.module.vd.zlfont;

import com.pelvaro.client.util.TimeoutListener;
import com.pelvaro.client.util.TimeoutThread;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class RequestQueue implements TimeoutListener
{
    /**
     * The request in flight, or null when the next schedule or dispatchNext call may start one.
     */
    private RequestBase current;
    private Vector pending = new Vector();

    /**
     * Maps each timer thread to the request it watches. It is created only when timeout is
     * positive, and schedule and clear test timeout before touching it.
     */
    private Hashtable timers;
    private int timeout;

    // return values for the schedule method
    public static final int STATE_ADDED = 0;
    public static final int STATE_DUPLICATE = 1;
    public static final int STATE_QUEUED = 2;

    public RequestQueue(int timeout)
    {
        this.timeout = timeout;
        if(timeout > 0)
            this.timers = new Hashtable();
    }

    /**
     * Returns STATE_ADDED when the request started at once, and STATE_DUPLICATE only when it is
     * the very object already current. It returns STATE_QUEUED otherwise, including when an equal
     * request was current or pending and this one was dropped.
     */
    public synchronized int schedule(RequestBase request)
    {
        if(current == null)
        {
            current = request;
            request.start();
            
            if( timeout > 0 )
            {
                TimeoutThread t = new TimeoutThread(this,timeout);
                timers.put(t,request);
                t.start();
            }
                        
            return STATE_ADDED;
        }
        else if(current == request)
        {
            return STATE_DUPLICATE;
        }
        else if(!current.equals(request) && indexOf(request) == -1)
        {
            // The test uses the current request's equals and each pending element's equals, so two
            // requests with the same key are never both waiting.
            pending.addElement(request);
        }

        return STATE_QUEUED;
    }

    /**
     * No duplicate check and nothing is started; the request waits until dispatchNext or complete
     * takes it.
     */
    public synchronized void append(RequestBase request)
    {
        pending.addElement(request);
    }

    public synchronized RequestBase poll()
    {
        if(pending.size() > 0)
        {
            RequestBase next = (RequestBase)pending.elementAt(0);
            pending.removeElementAt(0);
            return next;
        }

        return null;
    }

    /**
     * Starts the oldest queued request only when nothing is current, and returns it. It returns
     * null if a request is running or the queue is empty. Unlike complete, it does not skip ready
     * requests.
     */
    public synchronized RequestBase dispatchNext()
    {
        if(current == null)
        {
            RequestBase next = poll();
            if(next != null)
            {
                schedule(next);
                return next;
            }
        }
        
        return null;
    }

    /**
     * Indicates that the corresponding request is complete, and the next outstanding request
     * should be dispatched if it is not already ready.
     *
     * @param  request   Request that's now complete
     *
     * @return           The request that was started next, or null
     */
    public synchronized RequestBase complete(RequestBase request)
    {
        // if the current request is finished, dispatch the next one
        if(request == current)
        {
            //start the next request if it is still needed
            current = null;
            // Ready requests are polled and dropped without onFinished. For example, with pending
            // [A ready, B not ready], A is discarded and B is started.
            RequestBase next;
            do
            {
                if(pending.size() <= 0)
                    return null; // no other pending requests

                //try the next request
                next = poll();
            }
            while(next.isReady());

            // With current null, schedule starts next and makes it current; a timer is added when
            // timeout is positive.
            schedule(next);
            
            current = next;
            return next;
        }

        // remove this request from the pending list
        removeItem(request);

        // A request that is not current was removed from pending by equality, so an equal but
        // distinct object is removed too, and nothing new starts.
        return null;
    }

    /**
     * Every current and pending request is told it finished with no successor. The queue is then
     * emptied and every timer cancelled.
     */
    public synchronized void clear()
    {
        if(current != null)
            current.onFinished(null);

        current = null;
        
        RequestBase request;
        for(int index = 0, count = pending.size(); index < count; index++)
        {
            request = (RequestBase)pending.elementAt(index);
            request.onFinished(null);
        }
        
        pending.removeAllElements();
        
        if(timeout > 0)
        {
            TimeoutThread timer;
            
            Enumeration list = timers.keys();
            while(list.hasMoreElements())
            {
                timer = (TimeoutThread)list.nextElement();
                timer.cancel();
                timers.remove(timer);
            }
        }        
    }

    /**
     * Cancels the expired timer and drops its entry. A timer whose request already completed
     * normally stays in the table until this point and is then ignored, because its request is no
     * longer current.
     */
    public synchronized void onTimeout(TimeoutThread target)
    {
        target.cancel();
        
        RequestBase request = (RequestBase)timers.get(target);
        timers.remove(target);
        
        if( request != null && request == current )
        {
            RequestBase next = complete(request);
            
            // The timed-out request learns which request was started in its place, or null.
            request.onFinished(next);
        }        
    }
   
    /**
     * Removes the first identical item from the request list.
     */
    private void removeItem(RequestBase request)
    {
        int index = indexOf(request);
        if(index != -1)
            pending.removeElementAt(index);
    }

    /**
     * Linear scan calling each pending element's equals; returns the first match or -1.
     */
    private int indexOf(RequestBase request)
    {        
        for(int index = 0, count = pending.size(); index < count; index++)
        {
            if(pending.elementAt(index).equals(request))
                return index;
        }

        return -1;
    }

}
