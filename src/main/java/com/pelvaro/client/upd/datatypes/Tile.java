package com.pelvaro.client.upd.datatypes;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Logically, each tile contains a stack of pixel-containing objects
 * that will be used to render that tile, from back to front.
 */
public class Tile {
  private LinkedList items = new LinkedList();

  public ListIterator iterator() {
    // Walks the regions from back to front.
    return this.items.listIterator();
  }

  public int itemCount() {
    return this.items.size();
  }

  /**
   * Appends, so the newest region sits frontmost.
   */
  public void addItem(BitmapRegion r) {
    this.items.add(r);
  }

}
