package com.pelvaro.client.module.vd.zl;

import java.awt.Color;

import com.pelvaro.client.module.vd.zlfont.TextRun;

class TextAttribute {
   TextRun font;
   Color foreground, background, borderColor;
   Color highlightColor;

   TextAttribute() {}

   TextAttribute(TextAttribute other) {
      copyFrom(other);
   }

   public void copyFrom(TextAttribute other) {
      font = other.font;
      foreground = other.foreground;
      background = other.background;
      borderColor = other.borderColor;
      highlightColor = other.highlightColor;
   }

   public boolean equals(Object object) {
      if(!(object instanceof TextAttribute))
         return false;

      TextAttribute other = (TextAttribute)object;

      // Fields are compared by calling equals on them, so every field except highlightColor must
      // be non-null on this side. Fonts match through isSameFont rather than equals.
      return font.isSameFont(other.font) &&
         foreground.equals(other.foreground) &&
         background.equals(other.background) &&
         borderColor.equals(other.borderColor) &&
         (highlightColor == null ? other.highlightColor == null : highlightColor.equals(other.highlightColor));
   }

   public String toString() {
      // The reported height is ascent plus descent, or -1 when no font is set.
      return "ZLTextAttribute - font = " + font + ", height = " +
         (font == null ? -1 : font.getAscent() + font.getDescent());
   }
}
