/*
 * Runs ScreenBounds.refresh as a Runnable, which ScreenChangeWatcher passes to
 * EventQueueInvoker.invokeAndWait.
 */
package com.pelvaro.client.util;

class ScreenRefreshTask implements Runnable
{
    private final ScreenChangeWatcher watcher;

    ScreenRefreshTask(ScreenChangeWatcher watcher)
    {
        this.watcher = watcher;
    }

    public void run()
    {
        ScreenBounds.refresh();
    }
}
