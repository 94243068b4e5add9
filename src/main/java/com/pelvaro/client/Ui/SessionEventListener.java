/*
 * Receives session events as combinable bit flags (ready, reset, failure, abort) plus an optional
 * description.
 */
package com.pelvaro.client.Ui;

public abstract interface SessionEventListener
{
  public static final int FLAG_READY = 1;
  public static final int FLAG_RESET = 2;
  public static final int FLAG_FAILURE = 4;
  public static final int FLAG_ABORT = 8;

  public abstract void onEvent(int eventCode, Object description);
}
