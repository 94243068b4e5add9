/*
 * A glyph-less text run that draws every character as a rectangle outline sized by the wrapped
 * BlankCell's ascent, descent and character width. It is always ready, so an added visitor is told
 * to recompute at once.
 */
package com.pelvaro.client.module.vd.zl;

import java.awt.Color;

import com.pelvaro.client.module.vd.zlfont.TextRun;
import com.pelvaro.client.module.vd.zlfont.TextRunVisitor;
import com.pelvaro.client.session.ui.Surface;

public class Spacer implements TextRun {
   private BlankCell cell;

   Spacer(BlankCell blank) {
      cell = blank;
   }

   public int getAscent() {
      return cell.getAscent();
   }

   public int getDescent() {
      return cell.getDescent();
   }

   public int getWidth(char c) {
      return cell.getCharWidth();
   }

   public int drawChar(Surface g, Color fg, Color bg, int x, int y, char c, char next, int hints) {
      int ascent = getAscent();
      // With a positive ascent the box sits above baseline y; otherwise it hangs below y, using
      // the descent as its height.
      if(ascent > 0)
          g.drawRect(x, y-ascent, getWidth(' ')-1, ascent-1);
      else
         g.drawRect(x, y, getWidth(' ')-1, getDescent()-1);
      return cell.getCharWidth();
   }

   public boolean isReady(TextRunVisitor listener) {
      return true;
   }

   public void addVisitor(TextRunVisitor listener) {
      listener.recompute(this);
   }

   /**
    * Matches no run, not even itself, so TextAttribute.equals is false for any attribute holding a
    * Spacer.
    */
   public boolean isSameFont(TextRun font) {
      return false;
   }
}
