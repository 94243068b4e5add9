/*
 * Passes one launch result from the session to launchSession: onStateChanged stores the state,
 * sets ready and notifies under this object's monitor, which launchSession holds while calling
 * launchApp and waiting.
 */
package com.pelvaro.client.Ui.conncenter;

import com.pelvaro.client.session.SessionStateHandler;

class ResponseWaiter implements SessionStateHandler
{
    private int state;
    private boolean ready;
    private final ConnectionCenterController controller;

    ResponseWaiter(ConnectionCenterController caller)
    {
        controller = caller;
        ready = false;
    }

    public void onStateChanged(int newState)
    {
        synchronized (this)
        {
            state = newState;
            ready = true;
            notify();
        }
    }

    public boolean isReady()
    {
        return ready;
    }

    public int getState()
    {
        return state;
    }
} // end of ResponseWaiter class
