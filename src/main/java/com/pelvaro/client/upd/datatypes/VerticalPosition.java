/*
 * Moves the cursor vertically when rendered; execute does nothing. If raster mode is active, or
 * was active on an earlier render of this instance, it first renders an EndGraphicsCommand and
 * then re-executes a StartRasterGraphics, keeping both for later renders. Unit 1 counts rows by
 * vmi, unit 2 device dots and unit 3 decipoints; any other unit leaves the cursor unchanged.
 */
package com.pelvaro.client.upd.datatypes;

import java.awt.Graphics2D;

import com.pelvaro.client.upd.PclExecutionException;

public class VerticalPosition extends PclCommand implements Renderable {
  private double position;
  private int unit;
  private Renderable rasterOp = null;
  private PclCommand rasterStart = null; 

  public VerticalPosition(int unit, double position) {
    this.position = position;
    this.unit = unit;
  }

  public String toString() {
    return super.toString() + " - VerticalPosition(" + this.position + ")";
  }

  public void execute(RenderContext context) { }
  
  public void render(RenderContext context, Graphics2D g) throws PclExecutionException {
    if(context.rasterState.active || null != this.rasterOp) {
      if(null == this.rasterOp) {
        this.rasterOp = new EndGraphicsCommand();
      }
  
      if(null == this.rasterStart) {
        rasterStart = new StartRasterGraphics(false);
      }
  
      this.rasterOp.render(context, g);
      rasterStart.execute(context);
    }

    // Non-negative values set an absolute position and negative values move relatively: -2 in unit
    // 1, with vmi 8 at 300 dpi, lowers the position by 100 dots.
    if(this.position >= 0) {
      if(1 == this.unit) {
        context.cursor.setVerticalInches(this.position);
      }
      else if(2 == this.unit) {
        // The cast truncates fractions: 12.7 becomes 12.
        context.cursor.setVerticalPosition((int)this.position);
      }
      else if(3 == this.unit) {
        context.cursor.setVerticalUnits((int)this.position);
      }
    }
    else {
      if(1 == this.unit) {
        context.cursor.moveVerticalInches(this.position);
      }
      else if(2 == this.unit) {
        context.cursor.addVerticalPosition((int)this.position);
      }
      else if(3 == this.unit) {
        context.cursor.moveVerticalUnits((int)this.position);
      }
    }
  }
}
