/*
 * On each resize it recomputes the canvas sizes, then validates the panel, whose validate lays out
 * the canvas again before laying out the children.
 */
package com.pelvaro.client.Ui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Notifies DisplayPanel of component size changes.
 */
class ResizeListener extends ComponentAdapter {

  private final DisplayPanel owner;

  ResizeListener(DisplayPanel owner) {
    this.owner = owner;
  }

  @Override public void componentResized(ComponentEvent e) {
    owner.layoutCanvas();
    owner.validate();
  }
}
