package com.pelvaro.client.session;

/**
 * Interface defining handler methods which must be implemented by anyone who wishes to be
 * notified when a seamless event takes place
 *
 * @see SeamlessEvent
 */
public interface SeamlessEventListener {
  
  /**
   * Method that will be called when the event occurs
   *
   * @param ev the seamless event to handle
   */
  public void dispatchEvent(SeamlessEvent ev);    
}
