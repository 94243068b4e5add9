/*
 * Runnable that closes the controller's Connection Center page; onStateChanged queues it once no
 * sessions remain.
 */
package com.pelvaro.client.Ui.conncenter;

class ConnectionCenterCloser implements Runnable
{
    private final ConnectionCenterController controller;

    ConnectionCenterCloser(ConnectionCenterController caller)
    {
        controller = caller;
    }

    public void run()
    {
        controller.connectionCenter.closePage();
    }
}
