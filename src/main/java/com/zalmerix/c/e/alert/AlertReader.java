/*
 * Splits incoming alert bytes into two-byte alerts and carries a lone trailing level byte over to
 * the next call. Description 0 goes to the record reader's close handling; any other alert is
 * passed to the connection, which is aborted when the level is fatal.
 */
package com.zalmerix.c.e.alert;

import com.zalmerix.tls.TlsConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class AlertReader
{

    private int pendingLevel;
    private TlsConnection connection;

    public AlertReader(TlsConnection sslconnection)
    {
        pendingLevel = -1;
        connection = sslconnection;
    }

    public void readAlerts(ByteArrayInputStream in)
        throws IOException
    {
        if(pendingLevel != -1)
            handleAlert(new Alert(pendingLevel, in.read()));
        for(; in.available() >= 2; handleAlert(new Alert(in.read(), in.read())));
        // At most one byte is left here; its level is kept for the next call, or -1 is stored when
        // nothing remains, since read returns -1 at the end.
        pendingLevel = in.read();
    }

    public void handleAlert(Alert alert)
        throws IOException
    {
        if(alert.getDescription() == 0)
        {
            connection.getRecordReader().handleCloseNotify();
            return;
        }
        connection.notifyAlert(alert);
        if(alert.getLevel() == Alert.LEVEL_FATAL)
            connection.abort();
    }
}
