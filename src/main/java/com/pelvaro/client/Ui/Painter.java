/*
 * Declares how window decorations are drawn: over given bounds, as a frame with corner sizes, and
 * as active or not.
 */
package com.pelvaro.client.Ui;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Paints window decorations.
 */
public interface Painter {

  void paint(Graphics g, Rectangle bounds);

  void paintFrame(Graphics g, int x, int y, int w, int h, int cornerWidth, int cornerHeight);

  void setActive(boolean on);
}
