/*
 * Fills a rectangle at the cursor, sized by the graphics::rectanglehorizontalsize and
 * graphics::rectangleverticalsize state values. It paints the rectangle on the Graphics2D and also
 * records it as a one-byte-per-pixel mask in every tile of the state's tile index that it
 * overlaps. execute does nothing; all the work happens in draw.
 */
package com.pelvaro.client.upd.datatypes;

import com.pelvaro.client.upd.PclExecutionException;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Arrays;

class FillRectangleArea extends PrinterCommand implements Drawable {
  private byte pattern;

  public FillRectangleArea(byte pattern) {
    this.pattern = pattern;
  }

  public void execute(GraphicsState state) {
  }

  public void draw(GraphicsState state, Graphics2D graphics) throws PclExecutionException {
    boolean patternTransparency = false;
    if (1 != this.pattern) {
      patternTransparency = ((Boolean) state.getValue("graphics::patterntransparency")).booleanValue();
    }
    int x = (int) state.cursor.getX();
    int y = (int) state.cursor.getY();
    int h = ((Integer) state.getValue("graphics::rectanglehorizontalsize")).intValue();
    int v = ((Integer) state.getValue("graphics::rectangleverticalsize")).intValue();
    // One byte per pixel, h*v bytes in all; the mask stays all zero unless the fill is black, so
    // white fills are recorded in the tiles as empty.
    byte[] data = new byte[h * v];

    switch (this.pattern) {
      case 0:
        graphics.setColor(Color.black);
        Arrays.fill(data, (byte) 1);
        break;
      case 1:
        graphics.setColor(Color.white);
        break;
      case 2: // use current pattern
        // Pattern ids of 50 and above fill black and lower ids fill white. Pattern values outside
        // 0 to 5 keep the current color and leave the mask zero.
        if (((Integer) state.getValue("graphics::patternid")).intValue() >= 50) {
          graphics.setColor(Color.BLACK);
          Arrays.fill(data, (byte) 1);
        } else {
          graphics.setColor(Color.WHITE);
        }
        break;
      case 3:
      case 4:
      case 5:
        throw new PclExecutionException("***Not supporting patterned fills");
    }

    Rectangle rect = new Rectangle(x, y, h, v);
    graphics.fill(rect);

    CommandList tClist[] = null;
    tClist = state.tileIndex.tilesFor(rect);
    GlyphBitmap fdata = new GlyphBitmap(x, y, h, v, data);
    for (int i = 0; i < tClist.length; i++) {
      tClist[i].add(fdata);
    }
  }

  public String toString() {
    return (super.toString() + " - FillRectangleArea(" + this.pattern + ")");
  }
}
