package com.pelvaro.client.module.vd.zl;

import java.awt.Color;

import com.pelvaro.client.module.vd.zlfont.TextRun;

class TextAttribute {
   TextRun font;
   Color foreground, background, borderColor;
   Color highlightColor;

   TextAttribute() {}

   TextAttribute(TextAttribute p) {
      copyFrom(p);
   }

   public void copyFrom(TextAttribute p) {
      font = p.font;
      foreground = p.foreground;
      background = p.background;
      borderColor = p.borderColor;
      highlightColor = p.highlightColor;
   }

   public boolean equals(Object p) {
      if(!(p instanceof TextAttribute))
         return false;

      TextAttribute q = (TextAttribute)p;

      // Fields are compared by calling equals on them, so every field except highlightColor must
      // be non-null on this side. Fonts match through isSameFont rather than equals.
      return font.isSameFont(q.font) &&
         foreground.equals(q.foreground) &&
         background.equals(q.background) &&
         borderColor.equals(q.borderColor) &&
         (highlightColor == null ? q.highlightColor == null : highlightColor.equals(q.highlightColor));
   }

   public String toString() {
      // The reported height is ascent plus descent, or -1 when no font is set.
      return "ZLTextAttribute - font = " + font + ", height = " +
         (font == null ? -1 : font.getAscent() + font.getDescent());
   }
}
