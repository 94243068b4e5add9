/*
 * Event-thread task that flushes a captured handle, queued by TwiWindow.flushHandle.
 */
package com.pelvaro.client.module.vd.twi.impl;

class WindowHideTask implements Runnable
{
    private final WindowHandle handle;
    private final TwiWindow window;
    
    WindowHideTask(TwiWindow window, WindowHandle handle)
    {
        this.window = window;
        this.handle = handle;
    }
    
    public void run()
    {
        handle.flush();
    }
}
