package com.pelvaro.client.upd.datatypes;

import java.awt.Rectangle;

/**
 * A bitmap placed on the page, one byte per pixel (1 is black), kept in the
 * tiles it covers so that later bitmaps can be merged with it.
 */
public class BitmapRegion {
  public int x, y, width, height;
  public byte[] data;
  public Rectangle bounds;

  public BitmapRegion(int x, int y, int width, int height, byte[] data) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.data = data;
    this.bounds = new Rectangle(x, y, width, height);
  }
}
