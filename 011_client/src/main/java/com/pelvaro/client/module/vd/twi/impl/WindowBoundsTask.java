/*
 * Event-thread task that gives a window's handle a clipped rectangle. A positive size sets the
 * bounds and the shown visibility; an empty one hides the handle unless style bit 0x20000000 is
 * set.
 */
package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Rectangle;

class WindowBoundsTask implements Runnable 
{
    final WindowHandle handle;
    private final Rectangle bounds;
    private final TwiWindow window;
    
    WindowBoundsTask(TwiWindow window, Rectangle bounds)
    {
        this.window = window;
        this.bounds = bounds;
        this.handle = TwiWindow.getHandleOf(window);
    }
    
    public void run()
    {
        if (handle != null)
        {
            if (bounds.width > 0 && bounds.height > 0)
            {
                handle.setBounds(bounds);
                handle.setVisible(TwiWindow.isShownOf(window));
            }
            else if ((TwiWindow.getFlagsOf(window) & 0x20000000) == 0)
            {
                handle.setVisible(false);
            }
        }
    }
}
