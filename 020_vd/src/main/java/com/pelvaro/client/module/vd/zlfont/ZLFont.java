package com.pelvaro.client.module.vd.zlfont;

import java.awt.Color;
import java.awt.Graphics;

public interface ZLFont {
static public final int NO_WIDTH = Integer.MIN_VALUE;

public int getAscent();
public int getDescent();
public int advanceWidth(char c);
public int drawChar(Graphics g, Color fg, Color bg, int x, int y, char c, char next, int hints);
public boolean isReady(Cancellable listener);
public void addListener(Cancellable listener);
public boolean isSameFont(ZLFont font);
}
