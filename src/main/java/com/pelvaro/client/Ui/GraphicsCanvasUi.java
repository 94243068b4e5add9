/*
 * Drawing surface bound to a display canvas: each copy wraps the canvas's current Graphics,
 * overlay frames are drawn through the canvas, and cursor changes are applied only while the
 * canvas is showing.
 */
package com.pelvaro.client.Ui;

import com.pelvaro.client.session.ui.GraphicsSurface;
import com.pelvaro.client.session.ui.Surface;

import java.awt.Cursor;
import java.awt.Graphics;

class GraphicsCanvasUi extends GraphicsSurface {

  private final DisplayCanvas owner;

  public GraphicsCanvasUi(DisplayCanvas owner) {
    this.owner = owner;
  }

  public GraphicsCanvasUi(DisplayCanvas owner, Graphics g) {
    super(g);
    this.owner = owner;
  }

  public Surface createCopy() {
    Graphics g = owner.getGraphics();
    return new GraphicsCanvasUi(owner, g);
  }

  public void drawAll(int x, int y, int width, int height, int vx, int vy) {
    // Each Graphics in the inherited array gets the same region, so a surface holding several
    // contexts draws the frame once for each of them.
    for (int i = 0; i < graphics.length; ++i) owner.drawOverlay(graphics[i], x, y, width, height, vx, vy);
  }

  public void applyCursor(Cursor c) {
    owner.applyCursor(c);
  }

}
