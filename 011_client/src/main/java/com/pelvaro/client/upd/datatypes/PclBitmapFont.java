/*
 * Holds the header fields of a bitmap font and draws text with it. The first time render sees a
 * string, it draws each byte through drawCharacter and keeps the resulting bitmaps in the data's
 * entries list. Later renders replay those bitmaps through drawCharacterBitmap. Glyph pixels are
 * unpacked once per code into the glyphs cache, merged with overlapping glyphs already recorded in
 * the tile index, and added to that index.
 */
package com.pelvaro.client.upd.datatypes;

import com.pelvaro.client.upd.BitmapPalette;
import com.pelvaro.client.upd.PclExecutionException;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.MemoryImageSource;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

public class PclBitmapFont extends PclOperation {

  public byte fontType;
  public byte pitch;
  public byte orientation;
  public byte symbolSet;
  public int fontHeight;
  public int width;
  public int baseline;
  public byte fontStyle;
  public boolean fixedPitch;
  public int ascent;
  public int descent;
  public int lineSpacing;
  public int capHeight;
  public byte strokeWeight;
  public byte typeface;
  public int characterSet;
  public int spacingMode;
  public byte slant;
  public byte weight;
  public byte widthClass;
  public byte proportional;
  public int xOffset;
  public int yOffset;
  public int pitchX;
  public int pitchY;
  public byte underlinePosition;
  public byte underlineThickness;
  public double scale;
  public long fontNumber;
  public char fontCharacter;
  public String fontName;

  /**
   * Unpacked glyph bitmaps indexed by character code, one byte per pixel; a slot stays null until
   * its character is first drawn.
   */
  public Vector glyphs;

  public PclBitmapFont() {
    super();
    this.glyphs = new Vector(100);
  }

  public void render(ListByteData data, Graphics2D gfxCtx, GraphicsState state) throws PclExecutionException {
    byte[] chars = data.getBytes();

    // entries acts as a cache: null means this text has not been drawn yet. After the first pass
    // it holds one bitmap per character, and the replay loop walks it in step with chars.
    if (null == data.entries) {
      data.entries = new LinkedList();
      for (int i = 0; i < chars.length; i++) {
        double newX = this.drawCharacter(data.entries, chars[i], gfxCtx, state.cursor.getX(), state.cursor.getY());
        state.cursor.moveX(newX);
      }
    } else {
      ListIterator iter = data.entries.listIterator();
      for (int i = 0; iter.hasNext(); i++) {
        double newX = this.drawCharacterBitmap((byte[]) iter.next(), chars[i], gfxCtx, state.cursor.getX(), state.cursor.getY());
        state.cursor.moveX(newX);
      }
    }
  }

  /**
   * Rounds up to a multiple of 8, so 13 becomes 16 and 16 stays 16.
   */
  private int alignToByte(int width) {
    return (width + 7) & (~7);
  }

  public double drawCharacter(LinkedList dataList, byte character, Graphics2D gfxCtx, double x, double y) throws PclExecutionException {
    byte[] newData;
    byte[] data;

    // character is a signed byte, so codes 128 to 255 arrive negative and are rejected here.
    if ((character < 0) || (character >= this.characters.size())) {
      throw new PclExecutionException("***Character Code " + character + " hasn't been loaded yet!!!");
    }
    RasterHeader rasterHeader = (RasterHeader) this.characters.get(character);

    if (null == rasterHeader) {
      throw new PclExecutionException("***Character Code " + character + " hasn't been loaded yet!!!");
    }

    if ((this.glyphs.size() <= character) || (null == this.glyphs.get(character))) {
      if (null == rasterHeader.data) {
        throw new PclExecutionException("***Threw away a character too early! Cannot Render!");
      }

      // Byte-aligned width times yResolution+1 rows, computed as a long so that overflow is
      // caught. For xResolution 13 and yResolution 9 this gives 16*10 = 160 bytes.
      long size = (long) alignToByte(rasterHeader.xResolution) * ((long) rasterHeader.yResolution + 1);
      if ((rasterHeader.yResolution < 0) || (size < 0) || (size > Integer.MAX_VALUE)) {
        throw new PclExecutionException("***Invalid character dimensions " + rasterHeader.xResolution + "x" + rasterHeader.yResolution);
      }
      newData = new byte[(int) size];
      if (1 == rasterHeader.compression) {
        newData = BitUnpacker.unpackBits(newData, rasterHeader.data);
      } else {
        throw new PclExecutionException("***Invalid character data format " + rasterHeader.compression + " for a PCLBitMapFont");
      }

      if (this.glyphs.size() <= character) {
        // Extends the cache to the code plus 32 slots and fills the new slots with null.
        this.glyphs.setSize(character + 32);
      }
      data = newData;
      this.glyphs.set(character, newData);
      // The raw data is dropped once it is cached, which is why a missing cache entry with null
      // data throws above.
      rasterHeader.data = null;
    } else {
      data = (byte[]) this.glyphs.get(character);
    }

    // The header's width and height act as offsets from the cursor: the glyph is placed to the
    // right by width and up by height.
    double newX = x + rasterHeader.width;
    double newY = y - rasterHeader.height;

    int w = alignToByte(rasterHeader.xResolution);
    int h = rasterHeader.yResolution + 1;
    // chardata holds the cached glyph array, not the merged copies made below.
    GlyphBitmap chardata = new GlyphBitmap((int) newX, (int) newY, w, h, data);
    Rectangle r = new Rectangle((int) newX, (int) newY, w, h);

    CommandList tClist[] = null;

    tClist = GraphicsState.getInstance().tileIndex.tilesFor(r);

    for (int i = 0; i < tClist.length; i++) {
      ListIterator iter = tClist[i].iterator();

      Rectangle bounds = null;
      while (iter.hasNext()) {
        GlyphBitmap test = (GlyphBitmap) iter.next();

        // Skips an earlier record of this same glyph at the same spot.
        if (((test.data == data) && (test.x == newX) && (test.y == newY))) {
          continue;
        }

        // merge the overlapping part of an already drawn bitmap into a private copy of this glyph
        if (r.intersects(test.bounds)) {
          // Copies the data before merging, so the cached glyph in glyphs is never altered.
          newData = new byte[data.length];
          System.arraycopy(data, 0, newData, 0, data.length);
          data = newData;
          bounds = null;
          int h1 = test.height;
          int w1 = test.width;

          // x1,y1 is where the overlap starts inside this glyph, and x2,y2 is where it starts
          // inside the other glyph. For this glyph at (10,10) with width 16 and the other at
          // (14,12) with width 8, x1=4, y1=2 and x2=y2=0, so us=2*16+4=36 and them=0.
          int x1 = (test.x - (int) newX);
          int y1 = (test.y - (int) newY);
          int x2 = ((int) newX - test.x);
          int y2 = ((int) newY - test.y);

          if (0 > x1) {
            x1 = 0;
          }
          if (0 > y1) {
            y1 = 0;
          }
          if (0 > x2) {
            x2 = 0;
          }
          if (0 > y2) {
            y2 = 0;
          }

          int us = y1 * w + x1;
          int them = y2 * w1 + x2;
          int ih = Math.min(((int) newY + h), (test.y + h1)) - Math.max(((int) newY), test.y);
          int iw = Math.min(((int) newX + w), (test.x + w1)) - Math.max(((int) newX), test.x);

          for (int j = 0; j < ih; j++) {
            int k = 0;
            try {
              for (; k < iw; k++) {
                data[us + k] = (byte) (data[us + k] | test.data[them + k]);
              }
            } catch (ArrayIndexOutOfBoundsException e) {
              System.out.println("chardata: (us,k,thish,thisw,them,k,tc.width,tc.height) = (" + us + "," + k + "," + w + "," + h + "," + them + "," + k + "," + w1 + "," + h1 + ")");
              throw new PclExecutionException("***Overlapping glyph data out of range for character code " + character);
            }

            us += w;
            them += w1;
          }
        }
      } // while

      tClist[i].add(chardata);
    } // for

    // Records the merged bitmap so that a later render can replay it without merging again.
    dataList.add(data);

    Image img = GraphicsState.toolkit.createImage(new MemoryImageSource(w, h, BitmapPalette.colorModel, data, 0, w));

    gfxCtx.drawImage(img, new AffineTransform(1.0, 0.0, 0.0, 1.0, newX, newY), null);

    // The cursor advance is the header's depth divided by 4.
    return (rasterHeader.depth / 4.0);
  }

  /**
   * Draws a previously merged bitmap at the same offsets as drawCharacter, without touching the
   * glyph cache or the tiles.
   */
  public double drawCharacterBitmap(byte[] data, byte character, Graphics2D gfxCtx, double x, double y) throws PclExecutionException {
    if ((character < 0) || (character >= this.characters.size())) {
      throw new PclExecutionException("***Character Code " + character + " hasn't been loaded yet!!!");
    }
    RasterHeader rasterHeader = (RasterHeader) this.characters.get(character);

    if (null == rasterHeader) {
      throw new PclExecutionException("***Character Code " + character + " hasn't been loaded yet!!!");
    }

    Image img = GraphicsState.toolkit.createImage(new MemoryImageSource(alignToByte(rasterHeader.xResolution), rasterHeader.yResolution + 1, BitmapPalette.colorModel, data, 0, alignToByte(rasterHeader.xResolution)));

    gfxCtx.drawImage(img, new AffineTransform(1.0, 0.0, 0.0, 1.0, x + rasterHeader.width, y - rasterHeader.height), null);

    return (rasterHeader.depth / 4.0);
  }
}
