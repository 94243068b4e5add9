/*
 * Command that stores the rectangle width under graphics::rectanglehorizontalsize. Unit 3 converts
 * decipoints to dots with integer division, so 720 at 300 dpi gives 300; any other unit stores
 * size unchanged.
 */
package com.pelvaro.client.upd.datatypes;

class RectangleHorizontalSize extends PclCommand {
  
  private int size;
  private int unit;
  
  public RectangleHorizontalSize(byte unit, int size) {
    this.size = size;
    this.unit = unit;
  }

  public String toString() {
    return super.toString() + " - RectangleHorizontalSize(" + this.size + ")";
  }
  
  public void execute(RenderContext context) {
    if(3 == this.unit) {
      // units in decipoints
      context.put("graphics::rectanglehorizontalsize", this.size * context.cursor.resolution / 720);
    }
    else {
      context.put("graphics::rectanglehorizontalsize", this.size);
    }
  }

}
