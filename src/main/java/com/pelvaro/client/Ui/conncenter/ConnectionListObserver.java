package com.pelvaro.client.Ui.conncenter;

import java.util.Observable;
import java.util.Observer;

/**
 * Refresh the connection tree when the session notifies its observers.
 */
class ConnectionListObserver implements Observer
{
    private final ConnectionCenterPanel panel;

    ConnectionListObserver(ConnectionCenterPanel p)
    {
        panel = p;
    }

    public void update(Observable o, Object arg)
    {
        panel.connectionTree.refresh();
    }
} // end of ConnectionListObserver class
