/*
 * Moves the cursor horizontally when drawn, in decipoints, pixels or columns, chosen by mode codes
 * 1, 2 and 3; execute does nothing. A non-negative position sets the cursor absolutely, and a
 * negative one moves it relative to where it is.
 */
package com.pelvaro.client.upd.datatypes;

import com.pelvaro.client.upd.PclExecutionException;
import java.awt.Graphics2D;

public class HorizontalPosition extends PrinterCommand implements Drawable {

  private static final int DECIPOINTS = 1;
  private static final int PIXELS = 2;
  private static final int COLUMNS = 3;

  private Drawable positionCommand = null;
  private PrinterCommand fallbackCommand = null;
  private double position;
  private byte positionMode;

  public HorizontalPosition(int mode, double position) {
    this.position = position;
    this.positionMode = (byte) mode;
  }

  public String toString() {
    return (super.toString() + " - HorizontalPosition(" + this.position + ")");
  }

  public void execute(GraphicsState state) {
  }

  public void draw(GraphicsState state, Graphics2D gfxCtx) throws PclExecutionException {
    // Once raster data has been active, the lazily created EndGraphics and ActionTask(false) run
    // on this draw and on every later draw of this instance, because positionCommand stays
    // non-null.
    if (state.rasterBuffer.active || (null != this.positionCommand)) {
      if (null == this.positionCommand) {
        this.positionCommand = new EndGraphics();
      }
      if (null == this.fallbackCommand) {
        this.fallbackCommand = new ActionTask(false);
      }

      this.positionCommand.draw(state, gfxCtx);
      this.fallbackCommand.execute(state);
    }
    // Zero counts as an absolute position.
    if (position >= 0) {
      if (DECIPOINTS == this.positionMode) {
        state.cursor.setXDecipoints(this.position);
      } else if (PIXELS == this.positionMode) {
        // Pixel positions are truncated to whole values, so 12.9 becomes 12.
        state.cursor.setX((int) this.position);
      } else if (COLUMNS == this.positionMode) {
        state.cursor.setColumn((int) this.position);
      }
    } else {
      if (DECIPOINTS == this.positionMode) {
        state.cursor.moveXDecipoints(this.position);
      } else if (PIXELS == this.positionMode) {
        state.cursor.moveX((double) (int) this.position);
      } else if (COLUMNS == this.positionMode) {
        state.cursor.moveColumns((int) this.position);
      }
    }
  }
}
