/*
 * An event naming the Connection a session notification concerns; the connection is also kept in a
 * typed field, so getConnection returns it without casting the source.
 */
package com.zalmerix.c.events;

import com.zalmerix.keystore.Connection;

import java.util.EventObject;

public class SessionEvent extends EventObject
{

    private Connection connection;

    public SessionEvent(Connection connection)
    {
        super(connection);
        this.connection = connection;
    }

    public Connection getConnection()
    {
        return connection;
    }
}
