/*
 * Pairs incoming bytes into level/description alerts, keeping an unpaired level byte between
 * calls, and hands each alert to the connection, which may close or abort.
 */
package com.zalmerix.security.ssl.alert;

import com.zalmerix.tls.TlsConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class AlertReader 
{
    private TlsConnection connection;
    // first byte of an alert whose second byte has not arrived yet, or -1
    private int pendingLevel = -1;

    public AlertReader(TlsConnection handler) 
    {
        connection = handler;
    }

    public void readAlerts(ByteArrayInputStream data) throws IOException 
    {
        if (pendingLevel != -1)
            sendAlert(new Alert(pendingLevel, data.read()));

        while (data.available() >= 2)
            sendAlert(new Alert(data.read(), data.read()));
        
        // At most one byte remains here; read() returns it, or -1 when the stream is empty, which
        // clears the pending level.
        pendingLevel = data.read();
    }
    
    public void sendAlert(Alert alert) throws IOException {
        if (alert.getDescription() == 0) {
            connection.closeInput();
            connection.finish();
        }
        connection.receiveRecord(alert);
        if (alert.getLevel() == 2)
            connection.abort();
    }
}
