/*
 * Represents a terminal cell that holds a CellAttributes reference, which setAttributes replaces
 * rather than copying values into.
 */
package com.pelvaro.client.module.vd.terminal;

import com.pelvaro.client.module.vd.zlfont.ZLFont;

import java.awt.Color;

public class StyledCell
  extends TerminalCell
{
  CellAttributes attributes;

  boolean highlighted = false;

  StyledCell(char ch, CellAttributes attributes)
  {
    super(ch);
    this.attributes = attributes;
  }

  CellAttributes getAttributes()
  {
    return attributes;
  }

  void setAttributes(CellAttributes attrs)
  {
    attributes = attrs;
  }

  ZLFont getFont()
  {
    return attributes.font;
  }

  void setHighlighted(boolean highlight)
  {
    highlighted = highlight;
  }

  boolean isHighlighted()
  {
    return highlighted;
  }

  /**
   * While highlighted, the cursor colour is the foreground and the selection colour is the
   * background.
   */
  Color getForeground()
  {
    return (!highlighted) ? attributes.foreground : attributes.cursorColor;
  }

  Color getBackground()
  {
    return (!highlighted) ? attributes.background : attributes.selectionColor;
  }
}
