package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;
import com.pelvaro.client.module.vd.thinwire.bitmap.BitmapContext;
import com.pelvaro.client.module.winstation.WinstationDriver;
import com.pelvaro.client.util.SmallIntegers;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;

/**
 * Order dispatch handler implementations.
 */
public final class DrawOrderHandler
        implements SmallIntegers {
  private static final int DEFAULT_FLAG = 2;

  /**
   * These objects are reused across orders, so a handler serves one stream at a time and destRect
   * may keep values from an earlier order.
   */
  private final Point origin = new Point();
  private final Rectangle sourceRect = new Rectangle();
  private final Rectangle destRect = new Rectangle();
  private final Point destPoint = new Point();
  private final Point srcPoint = new Point();

  private final SurfaceStore cache;
  private WinstationDriver driver;

  public DrawOrderHandler(SurfaceStore cache) {
    this.cache = cache;
  }

  public void setDriver(WinstationDriver driver) {
    this.driver = driver;
  }

  /** Multiplex bitmap orders and solid fills, selected by the bits of the raster operation byte. */
  void dispatch(BitmapContext context, OrderReader reader, BitmapCache bitmapCache) throws IOException {
    byte rasterOp = reader.readByte();

    if (isCompressed(rasterOp)) {
      decodeBitmapOrder(rasterOp, context, reader, bitmapCache);
    } else {
      drawFill(rasterOp, context, reader);
    }
  }

  /** Copy a rectangle of the context to a point. */
  void copyRect(BitmapContext context, OrderReader reader, BitmapCache bitmapCache) throws IOException {
    byte rasterOperator = reader.readByte();
    reader.readRectDelta(destRect);
    reader.readDeltaPoint(destPoint);

    context.blitRectTo(rasterOperator, destRect, destPoint);
  }

  /** Fill a rectangle with pattern given by a cached bitmap. */
  void patternBlt(BitmapContext context, OrderReader reader, BitmapCache bitmapCache) throws IOException {
    reader.readRect(sourceRect);

    Bitmap bitmap = reader.readCachedBitmap(bitmapCache);

    reader.readDeltaPoint(origin);
    context.blitBrushClipped(origin, sourceRect, bitmap);
  }

  /** Draw a cached bitmap at a point. */
  void drawBitmap(BitmapContext context, OrderReader reader, BitmapCache bitmapCache) throws IOException {
    Bitmap bitmap = reader.readCachedBitmap(bitmapCache);
    reader.readDeltaPoint(origin);
    context.blitBrushAtPoint(origin, bitmap);
  }

  /** Fill screen rectangle with current brush. */
  private void drawFill(byte opArg, BitmapContext context, OrderReader reader) throws IOException {
    reader.readRectDelta(destRect);

    context.fillRectPattern(opArg, destRect);
  }

  /**
   * Draw a bitmap taken from the surface store or read from the stream; without a bitmap the
   * area is reported to the driver.
   */
  private void decodeBitmapOrder(byte rasterOp, BitmapContext context, OrderReader reader, BitmapCache bitmapCache) throws IOException {
    int flags = reader.readUnsignedByte();
    // Flag bits: 1 reads a masked bitmap, 2 reads an explicit destination rectangle, 4 takes the
    // source from the surface store by an int id. With 4 set, bit 1 is ignored.
    boolean hasTransparency = (flags & 1) != 0;
    boolean hasDestRect = (flags & 2) != 0;
    boolean useCache = (flags & 4) != 0;
    Bitmap bitmap = null;

    if (useCache) {
      BitmapContext source = cache.getBitmap(reader.readInt());

      // An unknown id, or an entry without a surface, leaves bitmap null. destRect then takes the
      // size of the context or of that entry and keeps its previous position.
      if (source == null) {
        destRect.setSize(context.getSize());
      } else if ((bitmap = source.getSurface()) == null) {
        destRect.setSize(source.getSize());
      }
    } else if (hasTransparency) {
      bitmap = reader.readMaskedBitmap(bitmapCache);
    } else {
      bitmap = reader.readCachedBitmap(bitmapCache);
    }

    // Reads must stay in this order: source, optional rectangle, then point.
    if (hasDestRect) {
      reader.readRect(destRect);
    } else if (bitmap != null) {
      destRect.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    reader.readDeltaPoint(destPoint);

    if (bitmap != null) {
      context.blitBrushRect(rasterOp, destRect, bitmap, destPoint);
    } else if (driver != null) {
      driver.sendInput(destPoint.x, destPoint.y, destRect.width, destRect.height);
    }
  }

  /**
   *  Set the pattern color according to the context's mode.
   */
  public void setColor(BitmapContext context, OrderReader reader) throws IOException {
    switch (context.getMode()) {
      case 1:
      case 2:
      case 3:
        context.setPatternColor(reader.readByte());
        break;

      case 4:
        context.setPatternIndex(reader.readRgb565());
        break;

      case 5:
        context.setPatternIndex(reader.readBgr());
        break;

      // Other modes read nothing, so the reader does not advance.
      default:
        break;
    }
  }

  /**
   * Set the brush from a bitmap, optionally with a new brush origin.
   */
  public void drawMemBlt(BitmapContext context, OrderReader reader, BitmapCache bitmapCache) throws IOException {
    int flags = reader.readUnsignedByte();

    boolean hasSource = (flags & 1) != 0;
    boolean hasBrushOrigin = (flags & 2) != 0;
    Bitmap bitmap;

    bitmap = hasSource ? reader.readBitmap(bitmapCache) : reader.readBitmapPlain(bitmapCache);

    if (hasBrushOrigin) {
      reader.readPointSwapped(srcPoint);
      context.setBrushOrigin(srcPoint);
    }

    context.setBrush(bitmap);
  }

  /** Quick test for bitmap order vs solid fill. */
  private static boolean isCompressed(byte rasterOp) {
    // True when bits 2-3 differ from bits 0-1 or bits 6-7 differ from bits 4-5. Example: 0xCC
    // gives true (bitmap order) and 0xF0 gives false (fill). Sign extension only reaches bits the
    // mask drops.
    return 0 != ((rasterOp >>> 2 ^ rasterOp) & 0x33);
  }
}
