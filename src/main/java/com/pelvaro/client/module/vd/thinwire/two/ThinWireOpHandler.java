/*
 * Applies rectangle and pixel orders read from an OrderReader to a BitmapContext, reusing one
 * Rectangle for the delta-coded bounds of each rectangle order.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.vd.thinwire.bitmap.BitmapContext;
import com.pelvaro.client.util.SmallIntegers;
import java.awt.Rectangle;
import java.io.IOException;

public class ThinWireOpHandler implements SmallIntegers {
  private Rectangle clipRect = new Rectangle();

  public void fillRect(BitmapContext ctx, OrderReader ord) throws IOException {
    ord.readRectDelta(clipRect);
    ctx.usePenHighlight();
    ctx.invalidateRect(clipRect);
  }

  public void copyRect(BitmapContext ctx, OrderReader ord) throws IOException {
    ord.readRectDelta(clipRect);
    ctx.usePenHighlight();
    ctx.fillRectangleClipped(clipRect);
  }

  public void applyPixelOp(BitmapContext ctx, OrderReader ord) throws IOException {
    // How much is read depends on the context mode: modes 1-3 read a byte as a colour, 4 and 5
    // read RGB565 and BGR values as an index, and other modes read nothing.
    switch (ctx.getMode()) {
    case 1:
    case 2:
    case 3:
      ctx.setHighlightColor(ord.readByte());
      break;

    case 4:
      ctx.setHighlightIndex(ord.readRgb565());
      break;

    case 5:
      ctx.setHighlightIndex(ord.readBgr());
      break;
    default:
      break;
    }
  }
}
