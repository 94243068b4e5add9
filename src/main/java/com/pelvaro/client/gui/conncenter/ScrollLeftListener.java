/*
 * Scrolls the viewport 16 pixels left on each action and keeps the enabled state of both scroll
 * buttons in step; the view's y position is always set to 0.
 */
package com.pelvaro.client.gui.conncenter;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JViewport;

class ScrollLeftListener implements ActionListener {

  private final JViewport viewport;

  private final ConnectionCenterPanel connectionCenterPanel;

  ScrollLeftListener(final ConnectionCenterPanel connectionCenterPanel,
      final JViewport vp) {
    this.connectionCenterPanel = connectionCenterPanel;
    this.viewport = vp;
  }

  public void actionPerformed(final ActionEvent evt) {
    int x = this.viewport.getViewPosition().x;
    x -= 16;

    // enable the right button
    ConnectionCenterPanel.getScrollRightButton(this.connectionCenterPanel).setEnabled(true);
    // Clamps at the left edge: from x=10, 10-16=-6 becomes 0, the left button is disabled, and
    // focus moves to the right button so it does not stay on a disabled control.
    if (x <= 0) {
      // disable the button, as we can't go back now
      x = 0;
      ConnectionCenterPanel.getScrollLeftButton(this.connectionCenterPanel).setEnabled(false);
      // bump keyboard focus to another button
      ConnectionCenterPanel.getScrollRightButton(this.connectionCenterPanel).requestFocus();
    }

    this.viewport.setViewPosition(new Point(x, 0));
  }

}
