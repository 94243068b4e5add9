/*
 * Enters raster mode and, on its first execution, claims the next raster block index from
 * rowIndex, which starts at -1, so the first block is 0; later executions reuse that index. A row
 * saved at that index becomes currentRow, which makes TransferRasterData skip decoding; otherwise
 * a new row list is started and the row size is reset to zero.
 */
package com.pelvaro.client.upd.datatypes;

import java.util.LinkedList;

class StartRasterGraphics extends PclCommand {
  private boolean enabled;
  private int pageIndex = -1;

  public StartRasterGraphics(boolean enabled) {
    this.enabled = enabled;
  }
  
  public String toString() {
    return super.toString() + " - StartRasterGraphics(" + this.enabled + ")";
  }
  
  public void execute(RenderContext context) {
    context.rasterState.active = true;
    if(-1 == this.pageIndex) {
      this.pageIndex = ++context.rasterState.rowIndex;
    }
    if(context.rasterState.savedRows.size() > this.pageIndex) {
      context.rasterState.currentRow = (byte[])context.rasterState.savedRows.get(this.pageIndex);
    }
    else {
      context.rasterState.currentRow = null;
    }

    if(null == context.rasterState.currentRow) {
      context.rasterState.rows = new LinkedList();
      context.rasterState.rowSize = 0;
    }
  }

  public boolean isPrintable() {
    return false;
  }
}
