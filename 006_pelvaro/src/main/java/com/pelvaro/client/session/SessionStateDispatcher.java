package com.pelvaro.client.session;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Notifies listeners of changes to session state (e.g. logon complete, disconnect).
 */
public class SessionStateDispatcher implements SessionStateListener {
  // The state before any notifications have happened
  int currentState = -1;
  // Collection of all listeners
  Vector listeners = new Vector();

  /**
   * Send notification to all listeners of a state change.
   */
  public void onSessionStateChanged(SessionState state) {
    currentState = state.getCode();
    // Listeners are called in the order they were added, on the caller's thread; the state is
    // stored first so they see the new code through getState().
    for(Enumeration e=((Vector)listeners.clone()).elements(); e.hasMoreElements();) {
      ((SessionStateListener)e.nextElement()).onSessionStateChanged(state);
    }
  }

  /**
   * Adds a SessionStateListener to receive notification of session state changes.
   *
   * @param listener listener to add
   */
  public synchronized void addListener(SessionStateListener listener) {
    // Nulls are refused here rather than failing later inside the notification loop.
    if(listener == null) {
      throw new NullPointerException("SessionStateListener");
    }
    // A listener added twice is kept once, so it is notified once per change and one
    // removeListener call drops it completely.
    if(listeners.contains(listener)) return;
    listeners.addElement(listener);
  }

  /**
   * Removes a SessionStateListener.  If the listener was not present, this does nothing.
   *
   * @param listener listener to remove
   */
  public synchronized void removeListener(SessionStateListener listener) {
    listeners.removeElement(listener);
  }
  
   /**
   * Returns the current state.
   *
   * @return the current state, or <TT>-1</TT> if no state has been sent yet.
   */
  public int getState() {
    return currentState;
  }
}
