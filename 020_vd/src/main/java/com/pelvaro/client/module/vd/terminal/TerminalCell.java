/*
 * Base of the terminal's cells: it holds one character and answers character-class questions about
 * it. Attributes, font, colours and highlight state are left to subclasses.
 */
package com.pelvaro.client.module.vd.terminal;

import com.pelvaro.client.module.vd.zlfont.ZLFont;

import java.awt.Color;

public abstract class TerminalCell
{
  /** Character represented by this cell */
  char ch;

  TerminalCell(char ch)
  {
    this.ch = ch;
  }

  /**
   * Width is the subclass font's advance for ch, and BlankCell overrides it with a fixed width.
   */
  int charWidth()
  {
    return getFont().advanceWidth(ch);
  }

  char getChar()
  {
    return ch;
  }

  boolean isSpace()
  {
    return Character.isWhitespace(ch);
  }

  boolean isTab()
  {
    return (ch == '\t');
  }

  boolean isQuote()
  {
    return (ch == '\'');
  }

  boolean isLetterOrDigit()
  {
    return Character.isLetterOrDigit(ch);
  }

  abstract CellAttributes getAttributes();

  abstract void setAttributes(CellAttributes style);

  abstract ZLFont getFont();

  abstract Color getForeground();

  abstract Color getBackground();

  abstract boolean isHighlighted();

  abstract void setHighlighted(boolean highlight);
}
