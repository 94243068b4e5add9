package com.pelvaro.client.gui.conncenter;

/**
 * This runnable object will cause the applet to close.
 */
class CloseAppletTask implements Runnable {

  private final SessionCenter sessionCenter;

  CloseAppletTask(final SessionCenter sessionCenter) {
    this.sessionCenter = sessionCenter;
  }

  /**
   * Runs on the event thread, queued by onSessionEvent once the last session closes.
   */
  public void run() {
    // bring down the CC applet
    this.sessionCenter.connectionCenter.closePage();
  }
}
