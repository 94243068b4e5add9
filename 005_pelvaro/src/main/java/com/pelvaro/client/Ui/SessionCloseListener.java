package com.pelvaro.client.Ui;

/**
 * Told when a session has been closed, so it can be dropped from tracking.
 */
public interface SessionCloseListener
{
  public abstract void onSessionClosed(SessionUi paramSession);
}
