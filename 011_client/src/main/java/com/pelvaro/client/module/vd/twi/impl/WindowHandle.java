/*
 * Abstract handle over one platform window, giving show, hide, bounds, caption, icon, cursor and
 * drawing access. The factory always builds a TwiWindow2 and runs init with the given flag, window
 * and manager before returning it. The optional setters below the factory do nothing unless a
 * subclass overrides them.
 */
package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

public abstract class WindowHandle {
    protected abstract void init(boolean z, TwiWindow twiWindow, WindowManager windowManager);

    public abstract void setBounds(Rectangle rectangle);

    public abstract void setCaption(String str);

    public abstract void setShown(boolean z);

    public abstract void setActive(boolean z);

    public abstract void setIcon(WindowGraphic windowGraphic);

    public abstract void setIconOverlay(WindowGraphic windowGraphic);

    public abstract void setCursor(Cursor cursor);

    public abstract void show();

    public abstract void hide();

    public abstract void flush();

    public abstract Point getPosition();

    public abstract Graphics getGraphics();

    public static final WindowHandle create(boolean normal, TwiWindow show, WindowManager surface) {
        WindowHandle handle = new TwiWindow2();
        handle.init(normal, show, surface);
        return handle;
    }

    public void setTopmost(boolean topmost) {
    }

    public void setMaximized(boolean maximized) {
    }

    public void setMinimized(boolean minimized) {
    }

    public void setMovable(boolean movable) {
    }

    public void setClickThrough(boolean clickThrough) {
    }

    public void setShadowed(boolean shadowed) {
    }
}
