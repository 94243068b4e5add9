/*
 * Decodes one raster row when no saved row is current and appends it to rasterState.rows, which
 * StartRasterGraphics must already have created. Only compression 0 is accepted; any other value
 * throws.
 */
package com.pelvaro.client.upd.datatypes;

import com.pelvaro.client.upd.PclExecutionException;

class TransferRasterData extends PclCommand {
  
  private RawData data;
  private int pageIndex = -1;
  
  public TransferRasterData(RawData data) {
    this.data = data;
  }

  public String toString() {
    return super.toString() + " - TransferRasterData(" + this.data + ")";
  }
  
  public void execute(RenderContext context) throws PclExecutionException {
    if(-1 == this.pageIndex) {
      this.pageIndex = context.rasterState.rowIndex;
    }
    if(null == context.rasterState.currentRow) {
      int compression = ((Integer)context.get("graphics::rastercompression")).intValue();
      byte[] bytes = data.getBytes();
      // Leaves room for one entry per bit: 3 bytes give 24 entries.
      byte[] row = new byte[bytes.length * 8];
      if(0 == compression) {
        row = BitUnpacker.unpackBits(row,bytes);
      }
      else {
        // only uncompressed raster data is supported
        throw new PclExecutionException("***Unsupported Raster Compression Method: " + compression);
      }
      // rowSize tracks the longest row, counted in unpacked entries rather than source bytes.
      if(row.length > context.rasterState.rowSize) {
        context.rasterState.rowSize = row.length;
      }
      context.rasterState.rows.add(row);
    }
    
  }

  public boolean isPrintable() {
    return false;
  }
}
