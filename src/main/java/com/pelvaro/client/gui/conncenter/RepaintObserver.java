/*
 * Observer that repaints the connection center's tree on every notification, ignoring both the
 * observable and the argument, so the tree's rows are drawn again.
 */
package com.pelvaro.client.gui.conncenter;

import java.util.Observable;
import java.util.Observer;

class RepaintObserver implements Observer {

  private final ConnectionCenterPanel connectionCenterPanel;

  RepaintObserver(final ConnectionCenterPanel connectionCenterPanel) {
    this.connectionCenterPanel = connectionCenterPanel;
  }

  public void update(final Observable o, final Object arg) {
    ConnectionCenterPanel.getTree(this.connectionCenterPanel)
        .repaint();
  }
}
