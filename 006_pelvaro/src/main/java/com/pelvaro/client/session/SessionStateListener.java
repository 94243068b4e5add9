package com.pelvaro.client.session;

/** SessionState change listener. */
public interface SessionStateListener {  
  /**
   * Notifies this listener of a session change.  The type of change is specified in the
   * <TT>code</TT> of <TT>state</TT>
   *
   * @param state object specifying the change in state.
   * @see SessionState
   */
  public void onSessionStateChanged(SessionState state);
}
