/*
 * Represents an empty space cell of fixed size whose extent lies on one axis: getVerticalSpan and
 * getHorizontalSpan return height on the axis chosen by vertical and zero on the other. The cell
 * owns its attributes, which start all white with a BlankCellFont bound to this cell.
 * setAttributes copies new values in but keeps that font.
 */
package com.pelvaro.client.module.vd.terminal;

import com.pelvaro.client.module.vd.zlfont.ZLFont;

import java.awt.Color;

public class BlankCell
  extends TerminalCell
{
  int width;
  int height;
  boolean vertical;

  boolean flagged = false;
  CellAttributes attributes;

  BlankCell(int width, int height, boolean vertical)
  {
    super(' ');
    this.width = width;
    this.height = height;
    this.vertical = vertical;
    attributes = new CellAttributes();
    attributes.font = new BlankCellFont(this);
    attributes.foreground = attributes.background =
      attributes.cursorColor = attributes.selectionColor = Color.white;
  }

  int getVerticalSpan()
  {
    return vertical ? height : 0;
  }

  int getHorizontalSpan()
  {
    return vertical ? 0 : height;
  }

  int charWidth()
  {
    return width;
  }

  char getChar()
  {
    return ' ';
  }

  CellAttributes getAttributes()
  {
    return attributes;
  }

  void setAttributes(CellAttributes attrs)
  {
    BlankCellFont font = (BlankCellFont) attributes.font;
    attributes.copyFrom(attrs);
    attributes.font = font;
  }

  ZLFont getFont()
  {
    return attributes.font;
  }

  Color getForeground()
  {
    return attributes.foreground;
  }

  Color getBackground()
  {
    return attributes.background;
  }

  boolean isHighlighted()
  {
    // The flag is only stored, and the colour getters ignore it.
    return flagged;
  }

  void setHighlighted(boolean highlighted)
  {
    flagged = highlighted;
  }
}
