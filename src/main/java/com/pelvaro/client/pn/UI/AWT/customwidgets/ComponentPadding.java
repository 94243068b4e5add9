package com.pelvaro.client.pn.UI.AWT.customwidgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

/**
 * Class that adds padding around an awt component.
 */
public class ComponentPadding extends FocusPainterBase {
  
  /**
   * Inset style used by every constructor that takes no style.
   */
  protected static LayoutConstants defaultStyle = LayoutConstants.IN;
  
  private LayoutConstants style;
  
  public ComponentPadding(Component c) {
    this(c, defaultStyle, FocusPainterBase.DEFAULT_THICKNESS, 0, 0, 0, 0);
  }
  
  /**
   * @param b - the component to put padding around 
   * @param t - the thickness of the padding
   */
  public ComponentPadding(Component b, int t) {
    this(b, defaultStyle, t, 0, 0, 0, 0);
  }

  /**
   * @param b - the component to put padding around 
   */
  public ComponentPadding(Component b,
      int ptop,
      int pleft,
      int pbottom,
      int pright) 
  {
    this(b, defaultStyle, FocusPainterBase.DEFAULT_THICKNESS, ptop, pleft, pbottom, pright);
  }

  /**
   * @param b - the component to put padding around 
   * @param t - the thickness of the padding
   */
  public ComponentPadding(Component b,
      int t,
      int ptop,
      int pleft,
      int pbottom,
      int pright)
  {
    this(b, defaultStyle, t, ptop, pleft, pbottom, pright);
  }
  
  /**
   * @param button - the component to put padding around 
   * @param style - the style of padding; either IN or OUT
   * @param t - the thickness of the padding
   */
  public ComponentPadding(Component button,
      LayoutConstants style,
      int t,
      int ptop,
      int pleft,
      int pbottom,
      int pright) 
  {
    super(button, t, ptop, pleft, pbottom, pright);
    this.style   = style;
  }  

  public void setIn() {
    style = LayoutConstants.IN;
  }
  
  public void setOut() {
    style = LayoutConstants.OUT;
  }
  
  public boolean isIn() {
    return style == LayoutConstants.IN;
  }
  
  /**
   * IN puts the shadow at the upper left so the area looks sunken; OUT reverses the colours.
   */
  public void paintBorder(Graphics g) {
    if (style == LayoutConstants.IN) {
      drawBevel(g, getBorderColor(), getHighlightColor());
    } else {
      drawBevel(g, getHighlightColor(), getBorderColor());
    }
  }

  public String describe() {
    return super.describe() + "," + style;
  }

  /**
   * Draws thickness / 2 rectangles in each colour, the second set moved down and right by
   * thickness / 2; an odd thickness loses one line, and a thickness of 1 draws nothing.
   */
  private void drawBevel(Graphics g, Color upperLeft, Color lowerRight) {
    int hilite = getThickness();
    int w = width - hilite;
    int h = height - hilite;
    g.setColor(upperLeft);
    for (int i = 0; i < hilite / 2; i++) {
      g.drawRect(x + i, y + i, w, h);
    }
    g.setColor(lowerRight);
    for (int i = 0; i < hilite / 2; i++) {
      g.drawRect(x + hilite / 2 + i, y + hilite / 2 + i, w, h);
    }
  }
}
