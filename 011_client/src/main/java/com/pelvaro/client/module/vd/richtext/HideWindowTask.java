/*
 * Runs on the AWT event thread and hides, then disposes, the handler's window when the handler
 * stops.
 */
package com.pelvaro.client.module.vd.richtext;

class HideWindowTask
    implements Runnable
{

    private final WindowHandler owner;

    HideWindowTask(WindowHandler windowhandler)
    {
        owner = windowhandler;
    }

    public void run()
    {
        WindowHandler.getWindow(owner).setVisible(false);
        WindowHandler.getWindow(owner).dispose();
    }
}
