/*
 * Lets launchSession block until an asynchronous launch reports back. onStateChanged stores the
 * code, sets done and calls notify while holding this object's monitor; the caller holds the same
 * monitor while it loops on isDone and wait.
 */
package com.pelvaro.client.gui.conncenter;

import com.pelvaro.client.session.SessionStateHandler;

/**
 * Receives the result of an asynchronous reconnect and wakes up the waiting
 * thread.
 */
class ResultWaiter implements SessionStateHandler {

  private int result;

  private boolean done;

  private final SessionCenter sessionCenter;

  ResultWaiter(final SessionCenter sessionCenter) {
    this.sessionCenter = sessionCenter;
    this.done = false;
  }

  public void onStateChanged(final int newResult) {
    synchronized (this) {
      this.result = newResult;
      this.done = true;
      notify();
    }
  }

  public boolean isDone() {
    return this.done;
  }

  public int getResult() {
    return this.result;
  }
}
