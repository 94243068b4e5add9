/*
 * Mouse listener that gives the canvas focus on every press and fires its action only while it is
 * interactive and has a renderer.
 */
package com.pelvaro.client.Ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class FocusClickListener extends MouseAdapter {

  private final DisplayCanvas owner;

  FocusClickListener(DisplayCanvas owner) {
    this.owner = owner;
  }

  @Override public void mousePressed(MouseEvent e) {
    owner.requestFocus();
    if (owner.enabled && owner.renderer != null) owner.fireAction();
  }
}
