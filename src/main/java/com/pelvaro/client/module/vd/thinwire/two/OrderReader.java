package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.DataReader;
import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;
import com.pelvaro.client.module.vd.thinwire.bitmap.BitmapContext;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;

public abstract class OrderReader implements DataReader {
  private Point rectCorner = new Point();

  private Point rectExtent = new Point();

  private Point lastPoint = new Point();

  void reset() {
    resetOrigin();
  }

  public void applyDelta(Point p) {
    p.translate(lastPoint.x, lastPoint.y);
    lastPoint.setLocation(p);
  }

  protected void resetOrigin() {
    lastPoint.setLocation(0, 0);
  }

  public void setOrigin(Point p) {
    lastPoint.setLocation(p);
  }

  Point getOrigin() {
    return lastPoint;
  }

  /** Reads an integer stored as 7 bits per byte, low bits first. */
  public int readVarInt2() throws IOException {
    int val = 0;
    int shift = 0;
    int t;
    t = readByte() & 0xFF;
    while ((t & 0x80) != 0) {
      val |= (t & 0x7F) << shift;
      shift += 7;
      t = readByte() & 0xFF;
    }
    val |= t << shift;
    return val;
  }

  /** Ignore top 8 bits, reading just the 24-bit colour */
  public int readBgr() throws IOException {
    int c = readUnsignedInt();
    return ((c & 0xFF) << 16) | (c & 0xFF00) | ((c >>> 16) & 0xFF);
  }

  public int readPixel() throws IOException {
    return readUnsignedInt();
  }

  public void readPixels(int[] buf, int off, int len) throws IOException {
    len += off;
    for (int i = off; i < len; i++)
      buf[i] = readUnsignedInt();
  }

  /**
   * Reads a 16-bit colour laid out as xrrrrrgg gggbbbbb and expands it to
   * 24-bit RGB.
   */

  public int readRgb565() throws IOException {
    int c = readInt();

    int x = 0;
    x |= (c << (16 - 7)) & 0xf80000;
    x |= (c << (8 - 5 + 3)) & 0xf800;
    x |= (c << 3) & 0x000000f8;

    // fill in 3 bits with sluff
    // top of red => low of red
    // top of green => low of green
    // top of blue => low of blue
    x |= (x >> 5) & 0x070707;

    return x;
  }

  public void readRgb565Array(int[] dst, int off, int len) throws IOException {
    for (int i = off, l = off + len; i < l; i++) {
      int c = readInt();

      int x = 0;
      x |= (c << (16 - 7)) & 0xf80000;
      x |= (c << (8 - 5 + 3)) & 0xf800;
      x |= (c << 3) & 0x000000f8;

      // fill in 3 bits with sluff
      // top of red => low of red
      // top of green => low of green
      // top of blue => low of blue
      x |= (x >> 5) & 0x070707;
      dst[i] = x;
    }
  }

  public abstract byte readByte() throws IOException;

  /**
   * Return the number of bytes of data available for reading, or negative if
   * the number of bytes is not known.
   */
  public abstract int available();

  public abstract int readUnsignedByte() throws IOException;

  public abstract int readShort() throws IOException;

  public abstract int readInt() throws IOException;

  public abstract int readUnsignedShort() throws IOException;

  public abstract int readUnsignedInt() throws IOException;

  public abstract int readVarInt() throws IOException;

  public abstract void readBytes(byte[] b, int off, int len)
      throws IOException;

  public abstract void skip(int n) throws IOException;

  public void readFrame(BitmapContext ctx) throws IOException {
    ctx.setRectCount(1);
    readRectDelta(ctx.getDirtyRect(0));
  }

  /**
   * Copies entries from a cached palette or greyscale table into the context,
   * starting at the row read from this stream.
   */
  public void readBitmapRows(BitmapContext ctx, BitmapCache cache)
      throws IOException {
    int row = readUnsignedByte();
    int ix = readInt();

    OrderReader pal = cache.getObject(ix);
    int type = pal.readUnsignedByte();
    int len = pal.readUnsignedByte();
    len += 1 + row;

    switch (type) {
    case 3:
      while (row < len)
        ctx.setPaletteValue(row++, pal.readBgr());
      break;
    case 4:
      while (row < len)
        ctx.setPaletteValue(row++, pal.readByte());
      break;
    default:
      throw new IOException("entry " + ix + " is type " + type + "; expected "
          + 3 + " or " + 4);
    }

    ctx.refreshSurface();
  }

  /**
   * Reads a signed point; the top three bits of the first byte select the
   * encoding.
   */
  public void readPoint(Point p) throws IOException {
    int h = readByte() & 0xff;

    switch (h >> 5) {
    case 0:
      p.x = (byte) ((h & 0x1f) << 3) >> 3;
      p.y = 0;
      break;

    case 1:
      p.y = (byte) ((h & 0x1f) << 3) >> 3;
      p.x = 0;
      break;

    case 2:
      p.x = (byte) ((h & 0x1f) << 3) >> 3;
      p.y = readByte();
      break;
    case 3:
      p.y = (byte) ((h & 0x1f) << 3) >> 3;
      p.x = readByte();
      break;

    case 4:
    case 5:
      p.y = ((h & 0x3f) << 26);
      p.y |= (readByte() & 0xff) << 18;
      p.y >>= 18;

      p.x = (readByte() & 0xff) << 24;
      p.x |= (readByte() & 0xff) << 16;
      p.x >>= 16;
      break;

    case 6:
    case 7:
      p.y = ((h & 0x3f) << 26);
      p.y |= (readByte() & 0xff) << 18;
      p.y |= (readByte() & 0xff) << 10;
      p.y |= (readByte() & 0xff) << 2;
      p.y >>= 2;

      p.x = (readByte() & 0xff) << 24;
      p.x |= (readByte() & 0xff) << 16;
      p.x |= (readByte() & 0xff) << 8;
      p.x |= (readByte() & 0xff);
      break;

    }
  }

  /**
   * Reads an unsigned size; the top two bits of the first byte select the
   * encoding.
   */
  public void readDimension(Dimension p) throws IOException {
    int h = readByte() & 0xff;

    switch (h >> 6) {
    case 0:
      p.height = (h & 0x38) >> 3;
      p.width = h & 0x7;
      break;

    case 1:
      p.height = h & 0x3f;
      p.width = readByte() & 0xff;
      break;

    case 2:
      p.height = (h & 0x3f) << 8;
      p.height |= (readByte() & 0xff);

      p.width = (readByte() & 0xff) << 8;
      p.width |= (readByte() & 0xff);
      break;

    case 3:
      p.height = ((h & 0x3f) << 24);
      p.height |= (readByte() & 0xff) << 16;
      p.height |= (readByte() & 0xff) << 8;
      p.height |= (readByte() & 0xff);

      p.width = (readByte() & 0xff) << 24;
      p.width |= (readByte() & 0xff) << 16;
      p.width |= (readByte() & 0xff) << 8;
      p.width |= (readByte() & 0xff);
      break;

    }
  }

  /**
   * Reads an unsigned point, y first; the top two bits of the first byte
   * select the encoding.
   */
  public void readPointSwapped(Point p) throws IOException {
    int h = readByte() & 0xff;

    switch (h >> 6) {
    case 0:
      p.y = (h & 0x38) >> 3;
      p.x = h & 0x7;
      break;

    case 1:
      p.y = h & 0x3f;
      p.x = readByte() & 0xff;
      break;

    case 2:
      p.y = (h & 0x3f) << 8;
      p.y |= (readByte() & 0xff);

      p.x = (readByte() & 0xff) << 8;
      p.x |= (readByte() & 0xff);
      break;

    case 3:
      p.y = ((h & 0x3f) << 24);
      p.y |= (readByte() & 0xff) << 16;
      p.y |= (readByte() & 0xff) << 8;
      p.y |= (readByte() & 0xff);

      p.x = (readByte() & 0xff) << 24;
      p.x |= (readByte() & 0xff) << 16;
      p.x |= (readByte() & 0xff) << 8;
      p.x |= (readByte() & 0xff);
      break;

    }
  }

  public void readDeltaPoint(Point p) throws IOException {
    readPoint(p);
    applyDelta(p);
  }

  public void readAbsolutePoint(Point p) throws IOException {
    readPointSwapped(p);
  }

  public void readRectDelta(Rectangle rect) throws IOException {
    readDeltaPoint(rectCorner);
    rect.x = rectCorner.x;
    rect.y = rectCorner.y;

    readPointSwapped(rectCorner);
    rect.width = rectCorner.x;
    rect.height = rectCorner.y;
  }

  public void readRect(Rectangle rect) throws IOException {
    readPointSwapped(rectCorner);
    rect.x = rectCorner.x;
    rect.y = rectCorner.y;

    readPointSwapped(rectCorner);
    rect.width = rectCorner.x;
    rect.height = rectCorner.y;
  }

  public void readAnimation(BitmapContext ctx, BitmapCache cache)
      throws IOException {
    readDeltaPoint(rectCorner);
    int ix = readInt();
    OrderReader bmp = cache.getObject(ix);
    bmp.setOrigin(lastPoint);

    byte type = bmp.readByte();

    if (type != 5) {
      throw new IOException("entry " + ix + " is type " + type + "; expected "
          + 5);
    }

    bmp.readPointSwapped(rectExtent);
    int count = bmp.readVarInt2();
    int avail = bmp.available();

    // every following rectangle takes at least two bytes of the entry
    if (count < 0 || (avail >= 0 && 2L * ((long) count + 1) > avail)) {
      throw new IOException("entry " + ix + " has " + count
          + " rectangles; only " + avail + " bytes remain");
    }

    int len = count + 2;

    ctx.setRectCount(len);
    ctx.getDirtyRect(0).setBounds(rectCorner.x, rectCorner.y, rectExtent.x,
        rectExtent.y);

    for (int i = 1; i < len; i++)
      bmp.readRectDelta(ctx.getDirtyRect(i));
  }

  /**
   * Read an uncached bitmap with a palette entry
   */
  final Bitmap readBitmap(BitmapCache cache) throws IOException {
    return readBitmapFrom(cache, readInt(), readInt());
  }

  /**
   * Read an uncached bitmap without a palette entry
   */
  final Bitmap readBitmapPlain(BitmapCache cache) throws IOException {
    return loadBitmap(cache, readInt(), false);
  }

  /**
   * Read a cached bitmap, with a palette entry if the low flag bit is set
   */
  final Bitmap readTiledBitmap(BitmapCache cache) throws IOException {
    return readBitmapLinked(cache, (0 != (readUnsignedByte() & 1)) ? readInt()
        : -1, readInt());
  }

  /** Read a cached bitmap with a palette entry */
  final Bitmap readMaskedBitmap(BitmapCache cache) throws IOException {
    return readBitmapLinked(cache, readInt(), readInt());
  }

  /**
   * Read a bitmap from cache
   */
  final Bitmap readCachedBitmap(BitmapCache cache) throws IOException {
    return loadBitmap(cache, readInt(), true);
  }

  /**
   * Load a cached bitmap and apply the given palette entry, if any
   */
  final Bitmap readBitmapLinked(BitmapCache cache, int palette,
      int bitmap) throws IOException {
    Bitmap bmp = loadBitmap(cache, bitmap, true);

    if (0 <= palette) {
      OrderReader pal = cache.getObject(palette);
      int type = pal.readUnsignedByte();

      switch (type) {
      case 3:
        bmp.setIntData(pal.readPalette());
        break;

      case 4:
        bmp.setByteData(pal.readByteBlock());
        break;

      default:
        throw new IOException("entry " + palette + " is type " + type
            + "; expected " + 3 + " or " + 4);
      }
    }

    return bmp;
  }

  private final Bitmap readBitmapFrom(BitmapCache cache, int palette,
      int bitmap) throws IOException {
    Bitmap bmp = loadBitmap(cache, bitmap, false);

    if (0 <= palette) {
      OrderReader pal = cache.getObject(palette);
      int type = pal.readUnsignedByte();

      switch (type) {
      case 3:
        bmp.setIntData(pal.readPalette());
        break;

      case 4:
        bmp.setByteData(pal.readByteBlock());
        break;

      default:
        throw new IOException("entry " + palette + " is type " + type
            + "; expected " + 3 + " or " + 4);
      }
    }

    return bmp;
  }

  /**
   * Load bitmap entry from cache
   */
  private final Bitmap loadBitmap(BitmapCache cache, int entry, boolean cached)
      throws IOException {
    Bitmap bmp = cached ? cache.fetchBitmap(entry) : null;

    if (null == bmp) {
      OrderReader entryReader = cache.getObject(entry);
      int type = entryReader.readUnsignedByte();

      if (type != 1) {
        throw new IOException("entry " + entry + " is type " + type
            + "; expected " + 1);
      }

      int pixelBits = entryReader.readUnsignedByte();
      entryReader.readPointSwapped(rectCorner);
      bmp = Bitmap.read(entryReader, pixelBits, rectCorner.x + 1,
          rectCorner.y + 1);

      if (cached) {
        cache.storeBitmap(entry, bmp);
      }
    }

    return bmp;
  }

  /**
   * Read a colour palette.
   */
  final int[] readPalette() throws IOException {
    int count = 1 + readUnsignedByte();
    int[] entries = new int[count];

    int border = count * 3;
    byte[] tmpBuf = new byte[border];
    readBytes(tmpBuf, 0, border);

    int i = 0;
    for (int j = 0; j < count; j++) {
      entries[j] = (tmpBuf[i++] << 16) | ((tmpBuf[i++] & 0xff) << 8)
          | (tmpBuf[i++] & 0xff);
    }

    return entries;
  }

  final byte[] readByteBlock() throws IOException {
    int len = 1 + readUnsignedByte();
    byte[] buf = new byte[len];
    readBytes(buf, 0, len);
    return buf;
  }

  /**
   * Reads a string of the given type and length from the data source.
   */
  public abstract String readString(int type, int len) throws IOException;
}
