package com.pelvaro.client.session;

import java.util.EventObject;

/**
 * A new state of a session manager: 0 initial, 1 connecting, 3 connected (the display runs),
 * 4 closing.
 */
public class StateChange extends EventObject
{
    private final int state;

    public StateChange(Object source, int state)
    {
        super(source);
        this.state = state;
    }

    public int getState()
    {
        return state;
    }
}
