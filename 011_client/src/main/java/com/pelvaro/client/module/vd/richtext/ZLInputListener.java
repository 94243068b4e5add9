package com.pelvaro.client.module.vd.richtext;

import com.pelvaro.client.io.hid.InputFilter;
import com.pelvaro.client.module.wd.CursorHandler;

import java.awt.Cursor;
import java.awt.Point;

class ZLInputListener extends InputFilter
{
    private ZLVirtualDriver driver;
    private boolean cursorOverride;

    public ZLInputListener(ZLVirtualDriver zlvirtualdriver) {
        super("ZLInput");
        cursorOverride = false;
        driver = zlvirtualdriver;
        cursorOverride = zlvirtualdriver.trackMouse;
    }

    public void onKeyTyped(Object source, long ts, int modifiers, int keyCode, char keyChar, int keyLocation)
    {
        driver.onKeyTyped(source, ts, modifiers, keyCode, keyChar, keyLocation);
        next.onKeyTyped(source, ts, modifiers, keyCode, keyChar, keyLocation);
    }

    public void onKeyEvent(Object source, long ts, int ID, char keyChar, int keyLocation)
    {
        driver.onKeyEvent(source, ts, ID, keyChar, keyLocation);
        next.onKeyEvent(source, ts, ID, keyChar, keyLocation);
    }

    public void processMouseEvent(Object source, long ts, int ID, int clickCount, int buttonNumber, Point location, boolean wasPopped)
    {
        driver.onMouseEvent(source, ts, ID, clickCount, buttonNumber, location, wasPopped);
        next.processMouseEvent(source, ts, ID, clickCount, buttonNumber, location, wasPopped);
        if (cursorOverride)
        {
            driver.displayHandler.setCursor(Cursor.getPredefinedCursor(3));
            driver.winstation.setCursorHandler((CursorHandler)driver.winstation);
        }
    }

    public void setCursorOverride(boolean flag)
    {
        cursorOverride = flag;
    }
}
