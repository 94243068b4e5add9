package com.pelvaro.client.upd.datatypes;

import java.util.LinkedList;

/**
 * Raw bytes together with the expanded (one byte per pixel) glyph data
 * that is produced the first time they are drawn with a bitmap font.
 */
public class RasterBytes extends RawData {

  /**
   * Null until the expanded glyph rows are built.
   */
  public LinkedList decodedRows = null;
  
  public RasterBytes(byte[] bytes) {
    super(bytes);
  }
  
  public RasterBytes(byte[] bytes, int length) {
    super(bytes, length);
  }
  
}
