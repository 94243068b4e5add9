/*
 * Scroll pane whose height is pinned to a constant while its width follows the normal computation
 * from the view.
 */
package com.pelvaro.client.gui.conncenter;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JScrollPane;

/**
 * Scroll pane with a fixed preferred height of 20 pixels.
 */
class FixedHeightScrollPane extends JScrollPane {

  private final ConnectionCenterPanel connectionCenterPanel;

  FixedHeightScrollPane(final ConnectionCenterPanel connectionCenterPanel,
      final Component view, final int vsbPolicy, final int hsbPolicy) {
    super(view, vsbPolicy, hsbPolicy);
    this.connectionCenterPanel = connectionCenterPanel;
  }

  public Dimension getPreferredSize() {
    final Dimension d = super.getPreferredSize();
    // Keeps the superclass width, so a view preferring 300x80 yields 300x20.
    return new Dimension(d.width, 20);
  }

  /**
   * Returning the preferred size makes the minimum height the same 20 pixels as the preferred
   * height.
   */
  public Dimension getMinimumSize() {
    return getPreferredSize();
  }
}
