package com.pelvaro.client.session;

import java.util.EventObject;

/**
 * Notice of a change of the connection, sent by the transport driver to the
 * session's listeners: 0 closed, 2 connected.
 */
public class ConnectedNotice extends EventObject
{
    private final int state;

    public ConnectedNotice(Object source, int state)
    {
        super(source);
        this.state = state;
    }

    public int getState()
    {
        return state;
    }
}
