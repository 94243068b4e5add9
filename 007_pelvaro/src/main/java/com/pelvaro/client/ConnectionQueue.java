package com.pelvaro.client;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds at most one active session, while others wait in first-in, first-out order in
 * pendingSessions. All public methods synchronize on the queue itself.
 */
public final class ConnectionQueue implements TimerUser {

    //The active session
    private AbstractItem activeSession;

    //The vector used to store waiting sessions
    private Vector pendingSessions = new Vector();

    //Maps each timer thread to the item it will release
    private Hashtable timerThreads;

    private int timeout;

    public static final int statusActivated = 0;
    public static final int statusAlreadyActive = 1;
    public static final int statusQueued = 2;

    /**
     * timerThreads exists only when timeout > 0, and every use of it is guarded by the same test.
     * With a timeout of 0 or less, an active item is never released by a timer.
     */
    public ConnectionQueue(int timeout) {
	this.timeout = timeout;
	if (timeout > 0) {
	    timerThreads = new Hashtable();
	}
    }

    //Let an item be active
    public synchronized int activate(AbstractItem item) {

	//If there is no active session then make item the active session and reset it.
	if (activeSession == null) {
	    activeSession = item;
	    item.reset();
	    if (timeout > 0) {

		//Create a new thread to release the selected item after the
		//timeout period has expired.
		TimerThread thread = new TimerThread(this, timeout);

		//Add the thread to the table
		timerThreads.put(thread, item);
		thread.start();
	    }

	    return statusActivated;

	} else {
	    
	    //If the item is already the active session then return.
	    if (activeSession == item) {
		return statusAlreadyActive;
	    }
	}
	
	//If the activeSession is not equal to the item and the position of the item in the queue is -1
	//then add it at the end of the queue.
	if (!activeSession.equals(item) && indexOfQueued(item) == (-1)) {
	    pendingSessions.addElement(item);
	}

	return statusQueued;
    }

    //Simply adds the item to the queue
    public synchronized void enqueue(AbstractItem item) {
	// No duplicate check is made, unlike in activate.
	pendingSessions.addElement(item);
    }


    //Removes the first item (position 0) from the queue and returns it to the caller.
    public synchronized AbstractItem dequeue() {
	if (pendingSessions.size() > 0) {
	    AbstractItem tmp = (AbstractItem)pendingSessions.elementAt(0);
	    pendingSessions.removeElementAt(0);
	    return tmp;
	}
	return null;
    }

    //If no session is active, activates the first pending item and returns it to the caller.
    public synchronized AbstractItem activateNext(){
	if (activeSession == null) {
	    AbstractItem nextItem = dequeue();
	    if (nextItem != null) {
		activate(nextItem);
		return nextItem;
	    }
	}
	return null;
    }

    //Release an item: if it is the activeSession then activate the next inactive pending session,
    //otherwise remove the item from the queue
    public synchronized AbstractItem release(AbstractItem item) {

	//Activate next session starting at the top of the queue

	if (item == activeSession) {
	    AbstractItem nextItem;

	    activeSession = null;
	    if (timeout > 0) {
		Enumeration threadEnum = timerThreads.keys();
		while (threadEnum.hasMoreElements()) {
		    TimerThread thread = (TimerThread)threadEnum.nextElement();
		    if (timerThreads.get(thread) == item) {
			thread.stopTimer();
			timerThreads.remove(thread);
		    }
		}
	    }
	    // Pending items that already report isActive() are dropped from the queue, not put back.
	    // If the queue empties without a candidate, this returns null and no session is active.
	    while (pendingSessions.size() > 0) {
		nextItem = dequeue();
		if (nextItem.isActive()) {
		    continue;
		}
		activate(nextItem);
		activeSession = nextItem;
		return nextItem;
	    }
		
	} else {

	    //Remove the item from the queue
	    removeQueued(item);
	}

	return null;
    }

    //This method clears the active session and the pending sessions vector, it also
    //stops the timer threads and removes them from the timer table.
    public synchronized void clear() {

	if (activeSession != null) {
	    // Every item, active and pending, gets copyFrom(null) before the queue drops its
	    // references to it.
	    activeSession.copyFrom(null);
	}

	activeSession = null;

	//Call copyFrom(null) on each pending item and then remove
	//all the elements from the vector.
	int size = pendingSessions.size();
	for (int i = 0; i < size; i++) {
	    ((AbstractItem)pendingSessions.elementAt(i)).copyFrom(null);
	}
	pendingSessions.removeAllElements();

	//if the time out is greater than zero then stop the timer threads
	if (timeout > 0) {
	    Enumeration threadEnum = timerThreads.keys();
	    while (threadEnum.hasMoreElements()) {
		TimerThread thread = (TimerThread)threadEnum.nextElement();
		thread.stopTimer();
		timerThreads.remove(thread);
	    }
	}
    }

    //When the thread has timed out then we stop it and release the associated
    //item.
    public synchronized void tick(TimerThread thread) {
	// The table entry is removed before release, so a second tick for the same thread finds no
	// item and does nothing.
	thread.stopTimer();
	AbstractItem item = (AbstractItem)timerThreads.get(thread);
	timerThreads.remove(thread);
	if (item != null) {
	    boolean wasActive = (item == activeSession);
	    AbstractItem configItem = release(item);
	    if (wasActive) {
		item.copyFrom(configItem);
	    }
	}
    }

    //Remove an item from the waiting (pending) queue.
    private void removeQueued(AbstractItem item) {
	int index = indexOfQueued(item);
	if (index != -1) {
	    pendingSessions.removeElementAt(index);
	}
    }

    //Determine the index of the item in the queue.
    private int indexOfQueued(AbstractItem item) {
	int size = pendingSessions.size();
	for (int i = 0; i < size; i++) {
	    // Compares with equals(), so the first equal element counts even when it is a different
	    // object.
	    if (pendingSessions.elementAt(i).equals(item)) {
		return i;
	    }
	}
	return -1;
    }

}
