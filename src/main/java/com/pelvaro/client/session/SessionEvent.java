package com.pelvaro.client.session;

import java.util.EventObject;

/**
 * A change of the session's display state: 0 initialized, 1 hidden,
 * 2 minimized, 3 restored.
 */
public class SessionEvent extends EventObject
{
    private final int type;

    public SessionEvent(Object source, int type)
    {
        super(source);
        this.type = type;
    }

    public int getType()
    {
        return type;
    }
}
