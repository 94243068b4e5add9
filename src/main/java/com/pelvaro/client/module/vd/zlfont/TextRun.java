package com.pelvaro.client.module.vd.zlfont;

import java.awt.Color;
import com.pelvaro.client.session.ui.Surface;

public interface TextRun {
static public final int NO_WIDTH = Integer.MIN_VALUE;

public int getAscent();
public int getDescent();
public int getWidth(char c);
public int drawChar(Surface g, Color fg, Color bg, int x, int y, char c, char next, int hints);
public boolean isReady(TextRunVisitor listener);
public void addVisitor(TextRunVisitor listener);
public boolean isSameFont(TextRun font);
}
