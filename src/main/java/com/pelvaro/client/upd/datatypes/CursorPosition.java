/*
 * Keeps the page cursor as horizontal and vertical positions in device dots at resolution dots per
 * inch. It converts to and from columns, rows and decipoints, at 720 decipoints per inch. The
 * column and row conversions read pagecontrol::hmi and pagecontrol::vmi from the shared render
 * context on each call, so they follow later changes to those attributes.
 */
package com.pelvaro.client.upd.datatypes;

public class CursorPosition {
  public int resolution;
  private double horizontalPosition;
  private double verticalPosition;
  
  private final RenderContext context;
  
  public CursorPosition(RenderContext context) {
    this.context = context;
    this.resolution = 300;
    this.horizontalPosition = 0;  // physical point units - seems to be in 300 ths of an inch
    this.verticalPosition = 0;  // physical point units - seems to be in 300 ths of an inch
  }

  public void moveColumns(double diff) {
    // One column is hmi times resolution over 120 dots; with the default hmi of 12 at 300 dpi that
    // is 30 dots.
    this.horizontalPosition += (diff * ((Number)this.context.get("pagecontrol::hmi")).doubleValue() * this.resolution) / 120;
  }   

  public void moveXDecipoints(int diff) {
    // Dividing by 720.0 keeps fractions: 1 decipoint at 300 dpi is about 0.4167 dots.
    this.horizontalPosition += (diff * this.resolution) / 720.0;
  }  
  
  public void addHorizontalPosition(double diff) {
    this.horizontalPosition += diff;
  }
  
  public void setColumn(double pos) {
    this.horizontalPosition = (pos * ((Number)this.context.get("pagecontrol::hmi")).doubleValue() * this.resolution) / 120;
  }

  public void setXDecipoints(int pos) {
    this.horizontalPosition = (pos * this.resolution) / 720d;
  }

  public void setX(int pos) {
    this.horizontalPosition = pos;
  }
  
  public void moveVerticalInches(double diff) {
    // One step is vmi times resolution over 48 dots; with the default vmi of 8 at 300 dpi that is
    // 50 dots per step.
    this.verticalPosition += (diff * ((Number)this.context.get("pagecontrol::vmi")).doubleValue()  * this.resolution) / 48;
  }
  
  public void moveVerticalUnits(int diff) {
    this.verticalPosition += (diff * this.resolution) / 720.0;
  }
  
  public void addVerticalPosition(int diff) {
    this.verticalPosition += diff;
  }
  
  public void setVerticalInches(double pos) {
    this.verticalPosition = (pos * ((Number)this.context.get("pagecontrol::vmi")).doubleValue() * this.resolution) / 48;
  }
  
  public void setVerticalUnits(int pos) {
    this.verticalPosition = (pos * this.resolution) / 720d;
  }
  
  public void setVerticalPosition(double pos) {
    this.verticalPosition = pos;
  }

  public double horizontalInches() {
    // Inverse of setColumn: 30 dots at hmi 12 and 300 dpi give 1.0.
    return (120 * this.horizontalPosition) / (this.resolution * ((Number)this.context.get("pagecontrol::hmi")).doubleValue());
  }

  public int horizontalUnits() {
    // Truncates toward zero: 100 dots give 240 decipoints, and 1 dot gives 2, with 2.4 truncated.
    return (int)(720 * this.horizontalPosition / this.resolution);
  }
  
  public double horizontalPositionValue() { 
    return this.horizontalPosition; 
  }

  public double verticalInches() {
    return (48 * this.verticalPosition) / (this.resolution * ((Number)this.context.get("pagecontrol::vmi")).doubleValue());
  }

  public int verticalUnits() {
    return (int)(720 * this.verticalPosition / this.resolution);
  }
  
  public double verticalPositionValue() { 
    return this.verticalPosition; 
  }
}
