package com.pelvaro.client.upd.datatypes;

import java.util.LinkedList;
import java.util.Vector;

/**
 * This state is used during the decoding of a PCL document.
 */
public class RasterState {
  boolean active;
  LinkedList rows;
  byte[]     currentRow;
  int        rowIndex;
  Vector     savedRows;
  int        rowSize; // length in bytes of the longest row
  
  private final RenderContext context;

  public RasterState(RenderContext context) {
    this.context = context;
    this.active = false;
    this.rows = null;
    this.currentRow = null;
    // Starts at -1 so the first StartRasterGraphics pre-increment yields slot 0.
    this.rowIndex = -1;
    // Indexed by the pageIndex that StartRasterGraphics takes from rowIndex.
    this.savedRows = new Vector(100);
    this.rowSize = 0;
  }
  
}
