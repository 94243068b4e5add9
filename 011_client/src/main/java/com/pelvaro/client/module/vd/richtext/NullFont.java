package com.pelvaro.client.module.vd.richtext;

import com.pelvaro.client.module.vd.zlfont.FontListener;
import com.pelvaro.client.module.vd.zlfont.FontRenderer;
import com.pelvaro.client.session.ui.DisplayHandler;

import java.awt.Color;

class NullFont implements FontRenderer
{
    public int getAscent()
    {
        return 0;
    }

    public int getDescent()
    {
        return 0;
    }

    public int advance(char c)
    {
        return 0;
    }

    public int drawString(DisplayHandler handler, Color foreground, Color background, int x, int y, char first,
            char last, int offset, boolean flag)
    {
        return 0x80000000;
    }

    public void drawChar(DisplayHandler handler, Color color, int x, int y, char c)
    {
    }

    public boolean checkReady(FontListener fontlistener)
    {
        return false;
    }

    public void addListener(FontListener fontlistener)
    {
    }

    public boolean isSameFont(FontRenderer fontrenderer)
    {
        return false;
    }

}
