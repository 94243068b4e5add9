package com.pelvaro.client.gui.conncenter;

import com.pelvaro.client.StringUtils;

import java.awt.Container;

/**
 * Adds the fallback panel from StringUtils to the applet's content pane, then repaints it; init
 * runs this on the event thread after a settings failure.
 */
class ShowPanelTask implements Runnable {
  private final SessionCenter sessionCenter;

  ShowPanelTask(final SessionCenter sessionCenter) {
    this.sessionCenter = sessionCenter;
  }

  public void run() {
    final Container cp = this.sessionCenter.connectionCenter.getContentPane();
    cp.add("Center", StringUtils.createPanel());
    cp.invalidate();
    cp.repaint();
  }
}
