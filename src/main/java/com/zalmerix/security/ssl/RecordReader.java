package com.zalmerix.security.ssl;

import com.zalmerix.c.e.alert.Alert;
import com.zalmerix.tls.TlsConnection;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The receiving half of the record layer: reads records, removes their protection with the
 * current cipher spec, and hands change cipher spec, alert and handshake records on to the
 * connection. Application data is what read returns.
 */
public class RecordReader extends InputStream {

    private TlsConnection connection;
    private InputStream in;
    private CipherSpec cipherSpec;
    private byte[] data = new byte[0];
    private int position = 0;
    private boolean closed = false;

    public RecordReader(TlsConnection connection, InputStream in) {
        this.connection = connection;
        this.in = in;
    }

    /** Removes the protection of the records read from now on with spec. */
    public void setCipherSpec(CipherSpec spec) {
        cipherSpec = spec;
    }

    /** The peer sent close_notify: no more data follows. */
    public void handleCloseNotify() {
        closed = true;
    }

    /** Reads records until the handshake is complete. */
    public synchronized void completeHandshake() throws IOException {
        while (!connection.isReady())
            if (!readRecord())
                throw new EOFException("Connection closed during the handshake");
    }

    /** Reads and handles one record; false at the end of the stream. */
    private boolean readRecord() throws IOException {
        if (closed)
            return false;
        byte[] header = new byte[5];
        int count = in.read(header);
        if (count < 0) {
            closed = true;
            return false;
        }
        readFully(header, count);
        int type = header[0] & 0xff;
        byte[] fragment = new byte[(header[3] & 0xff) << 8 | header[4] & 0xff];
        readFully(fragment, 0);
        if (cipherSpec != null) {
            fragment = cipherSpec.decode(type, connection.getProtocolVersion(), fragment);
            if (fragment == null)
                connection.sendAlert(new Alert(Alert.LEVEL_FATAL, 20));
        }
        switch (type) {
        case 20:
            // the handshake installs the read keys of the pending cipher spec
            connection.getHandshake().receiveChangeCipherSpec();
            break;
        case 21:
            connection.getAlertReader().readAlerts(new ByteArrayInputStream(fragment));
            break;
        case 22:
            connection.getHandshake().receive(fragment, fragment.length);
            break;
        case 23:
            byte[] joined = new byte[data.length - position + fragment.length];
            System.arraycopy(data, position, joined, 0, data.length - position);
            System.arraycopy(fragment, 0, joined, data.length - position, fragment.length);
            data = joined;
            position = 0;
            break;
        default:
            connection.sendAlert(new Alert(Alert.LEVEL_FATAL, 10));
        }
        return true;
    }

    private void readFully(byte[] buffer, int offset) throws IOException {
        while (offset < buffer.length) {
            int count = in.read(buffer, offset, buffer.length - offset);
            if (count < 0)
                throw new EOFException("Record cut short");
            offset += count;
        }
    }

    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0)
            return 0;
        connection.startHandshake();
        synchronized (this) {
            while (position == data.length)
                if (!readRecord())
                    return -1;
            int count = Math.min(length, data.length - position);
            System.arraycopy(data, position, buffer, offset, count);
            position += count;
            return count;
        }
    }

    /** The data at hand, after reading the records that have arrived whole or in part. */
    public synchronized int available() throws IOException {
        while (!closed && in.available() > 0)
            readRecord();
        return data.length - position;
    }

    public void close() throws IOException {
        closed = true;
        in.close();
    }
}
