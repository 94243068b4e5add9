/*
 * Told the SessionManager whose session has just closed.
 */
package com.pelvaro.client.Ui;

import com.pelvaro.client.session.SessionManager;

public interface SessionCloseListener
{
  public abstract void onSessionClosed(SessionManager session);
}
