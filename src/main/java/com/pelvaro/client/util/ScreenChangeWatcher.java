/*
 * Polls the screen every two seconds on a daemon thread and tells the registered ScreenListeners
 * when the desktop or visible area changed. Each poll runs ScreenBounds.refresh through
 * EventQueueInvoker.invokeAndWait, then compares the fresh rectangles with those saved at the last
 * change. requestStop sets the flag and interrupts the thread, so the loop ends at its next check
 * or when the interrupt breaks a sleep.
 */
package com.pelvaro.client.util;

import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;

class ScreenChangeWatcher extends Thread
{
    private volatile boolean stopRequested = false;

    public ScreenChangeWatcher()
    {
        super("Screen change watcher");
        setDaemon(true);
    }

    Rectangle lastDesktopBounds;
    Rectangle lastVisibleBounds;

    private void refreshOnUiThread()
        throws
            InterruptedException
    {
        EventQueueInvoker.invokeAndWait(new ScreenRefreshTask(this));
    }

    public void run()
    {
        try
        {
            refreshOnUiThread();
            // Baseline taken after the first refresh, so the start-up state is not reported;
            // addListener already notified each listener of it.
            lastDesktopBounds = ScreenBounds.getDesktopBounds();
            lastVisibleBounds = ScreenBounds.getPrimaryBounds();
    
            while (!stopRequested)
            {
                Thread.sleep(2000L);
                refreshOnUiThread();
    
                boolean desktopChanged = !ScreenBounds.getDesktopBounds().equals(lastDesktopBounds);
                boolean visibleChanged = !ScreenBounds.getPrimaryBounds().equals(lastVisibleBounds);
                if (desktopChanged || visibleChanged)
                {
                    lastDesktopBounds = ScreenBounds.getDesktopBounds();
                    lastVisibleBounds = ScreenBounds.getPrimaryBounds();
    
                    // invoke listeners to notify them of the change
                    Hashtable listeners = ScreenBounds.getListeners();
                    for (Enumeration it = listeners.elements(); it.hasMoreElements(); )
                    {
                        ScreenListener listener = (ScreenListener)it.nextElement();
                        if (desktopChanged)
                            listener.onDesktopChanged();
                        if (visibleChanged)
                            listener.onVisibleAreaChanged();
                    }
                }
            }
        }
        catch (InterruptedException ie)
        {
            // exit loop and thread
        }
    }

    public void requestStop()
    {
        stopRequested = true;
        interrupt();
    }
}
