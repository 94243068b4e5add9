package com.pelvaro.client.session;

import java.util.EventObject;

/**
 * A status notice of a running session; type 0 ends the start-up progress.
 */
public class StatusNotice extends EventObject
{
    private final int type;

    public StatusNotice(Object source, int type)
    {
        super(source);
        this.type = type;
    }

    public int getType()
    {
        return type;
    }
}
