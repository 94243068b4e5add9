/*
 * Vertical counterpart storing graphics::rectangleverticalsize: with unit 3 at 300 dpi, 100
 * decipoints give 41 after integer division, and other units store size as given.
 */
package com.pelvaro.client.upd.datatypes;

class RectangleVerticalSize extends PclCommand {
  
  private int size;
  private int unit;
  
  public RectangleVerticalSize(byte unit, int size) {
    this.unit = unit;
    this.size = size;
  }

  public String toString() {
    return super.toString() + " - RectangleVerticalSize(" + this.size + ")";
  }
  
  public void execute(RenderContext context) {
    if(3 == this.unit) {
      // units in decipoints
      context.put("graphics::rectangleverticalsize", this.size * context.cursor.resolution / 720);
    }
    else {
      context.put("graphics::rectangleverticalsize", this.size);
    }
  }


}
