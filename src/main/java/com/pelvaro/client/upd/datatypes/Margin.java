/*
 * Does nothing on execute. When rendered, it reapplies the state's transform to the graphics
 * context if one is set, then applies the state's scale, where -1.0 means no scaling.
 */
package com.pelvaro.client.upd.datatypes;

import java.awt.Graphics2D;

class Margin extends PclCommand implements Renderable {
  private double size;
  private byte side;

  public Margin(byte side, double size) {
    this.side = side;
    this.size = size;
  }

  public String toString() {
    return (super.toString() + " - Margin(" + this.side + "," + this.size + ")");
  }

  public void execute(RenderContext state) {
  }

  public void render(RenderContext state, Graphics2D gfxCtx) {
    if (null != state.transform) {
      gfxCtx.setTransform(state.transform);
    }
    if (-1.0 != state.scale) {
      gfxCtx.scale(state.scale, state.scale);
    }
  }
}
