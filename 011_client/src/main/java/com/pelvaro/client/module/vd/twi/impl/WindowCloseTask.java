/*
 * Event-thread task that hides and then disposes the handle destroy took from its window.
 */
package com.pelvaro.client.module.vd.twi.impl;

class WindowCloseTask implements Runnable
{
    private final WindowHandle handle;
    private final TwiWindow window;
    
    WindowCloseTask(TwiWindow window, WindowHandle handle)
    {
        this.window = window;
        this.handle = handle;
    }
    
    public void run()
    {
        handle.setVisible(false);
        handle.dispose();
    }
}
