package com.pelvaro.client.upd.datatypes;

import java.awt.Rectangle;
import java.util.Vector;

import com.pelvaro.client.upd.PclConstants;

/**
 * The tile grid is used to track state across a number of pixels.
 * Logically, the tile grid represents the complete image space, with
 * dimensions equal to (page resolution / tile resolution), so for US
 * letter at 300 dpi = 3600 x 5100 pixels, it would be 120 x 102 tiles.
 */
public class TileGrid implements PclConstants {
  private int width = 3600, height = 5100;
  private final static int tileWidth = 30, tileHeight = 50;
  private int columns = width / tileWidth, rows = height / tileHeight;
  private Vector tiles;

  public TileGrid() {
    tiles = new Vector(this.columns * this.rows);
  }

  public TileGrid(double w_in, double h_in) {
    // default resolution is 300 dpi
    this.width = (int)Math.ceil(w_in * 300 / 72.0);
    this.height = (int)Math.ceil(h_in * 300 / 72.0);
    this.columns = this.width / tileWidth;
    this.rows = this.height / tileHeight;
    tiles = new Vector(this.columns * this.rows);
  }

  public Tile[] tilesIntersecting(Rectangle bounds) {
    if(this.columns <= 0 || this.rows <= 0) {
      return new Tile[0];
    }
    int left = clamp(bounds.x / tileWidth, this.columns - 1);
    int right = clamp(((long)bounds.x + bounds.width) / tileWidth, this.columns - 1);
    if(right < left) right = left;
    int width_in = right - left + 1;
    int top = clamp(bounds.y / tileHeight, this.rows - 1);
    int bottom = clamp(((long)bounds.y + bounds.height) / tileHeight, this.rows - 1);
    if(bottom < top) bottom = top;
    int height_in = bottom - top + 1;
    Tile[] intersected = new Tile[width_in * height_in];

    Tile t;
    for (int y = top, h=0; y <= bottom; y++, h += width_in) {
      for (int x = left, w=0; x <= right; x++, w++) {
        int n = y * columns + x;
        if(n >= this.tiles.size()) this.tiles.setSize(n+32);
        t = (Tile)this.tiles.get(n);
        if(null == t) {
          t = new Tile();
          this.tiles.set(n, t);
        }
        intersected[h + w] = t;
      }
    }

    return intersected;
  }

  public boolean isEmpty() {
    return tiles.isEmpty();
  }

  private static int clamp(long v, int max) {
    if(v < 0) return 0;
    if(v > max) return max;
    return (int)v;
  }

}
