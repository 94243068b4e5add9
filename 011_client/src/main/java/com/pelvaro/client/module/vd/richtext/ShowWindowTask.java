/*
 * Makes the handler's window visible; the handler's constructor runs it on the AWT event thread.
 */
package com.pelvaro.client.module.vd.richtext;

class ShowWindowTask
    implements Runnable
{

    private final WindowHandler owner;

    ShowWindowTask(WindowHandler windowhandler)
    {
        owner = windowhandler;
    }

    public void run()
    {
        WindowHandler.getWindow(owner).setVisible(true);
    }
}
