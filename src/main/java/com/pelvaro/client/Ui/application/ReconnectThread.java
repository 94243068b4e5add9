package com.pelvaro.client.Ui.application;

/**
 * Thread that runs a reconnect attempt of the given handler.
 */
class ReconnectThread extends Thread
{
    private final ReconnectHandler handler;

    ReconnectThread(ReconnectHandler handler)
    {
        this.handler = handler;
    }

    public void run()
    {
        // Runs on this thread, so the dialog wait and the connect never block the caller of
        // onTransportFailure.
        handler.tryReconnect();
    }
}
