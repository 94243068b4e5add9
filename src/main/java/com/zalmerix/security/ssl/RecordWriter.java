package com.zalmerix.security.ssl;

import com.zalmerix.c.e.alert.Alert;
import com.zalmerix.tls.ProtocolVersion;
import com.zalmerix.tls.TlsConnection;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The sending half of the record layer: cuts messages and application data into records of at
 * most 16384 bytes and protects them with the current cipher spec. Application data is held
 * until the handshake is complete.
 */
public class RecordWriter extends OutputStream {

    private static final int MAX_FRAGMENT = 16384;

    private TlsConnection connection;
    private OutputStream out;
    private CipherSpec cipherSpec;
    private boolean closed = false;

    public RecordWriter(TlsConnection connection, OutputStream out) {
        this.connection = connection;
        this.out = out;
    }

    /** Protects the records written from now on with spec. */
    public void setCipherSpec(CipherSpec spec) {
        cipherSpec = spec;
    }

    /** Sends one message and flushes it; type 0 is an SSL 2.0 client hello, in its own framing. */
    public synchronized void write(ProtocolRecord message) throws IOException {
        byte[] data = message.getData();
        if (message.getType() == 0) {
            out.write(0x80 | data.length >> 8);
            out.write(data.length);
            out.write(data);
        } else {
            writeRecords(message.getType(), data, 0, data.length);
        }
        out.flush();
    }

    public void sendAlert(Alert alert) throws IOException {
        if (!closed)
            write(alert);
    }

    private void writeRecords(int type, byte[] data, int offset, int length) throws IOException {
        if (closed)
            throw new IOException("Connection closed");
        ProtocolVersion version = connection.getProtocolVersion();
        do {
            int size = Math.min(length, MAX_FRAGMENT);
            byte[] fragment = new byte[size];
            System.arraycopy(data, offset, fragment, 0, size);
            if (cipherSpec != null)
                fragment = cipherSpec.encode(type, version, data, offset, size);
            byte[] header = { (byte) type, (byte) version.getMajorVersion(), (byte) version.getMinorVersion(),
                    (byte) (fragment.length >> 8), (byte) fragment.length };
            out.write(header);
            out.write(fragment);
            offset += size;
            length -= size;
        } while (length > 0);
    }

    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    /** Sends application data, completing the handshake first. */
    public void write(byte[] data, int offset, int length) throws IOException {
        connection.startHandshake();
        synchronized (this) {
            writeRecords(23, data, offset, length);
        }
    }

    public void flush() throws IOException {
        if (!closed)
            out.flush();
    }

    public void close() throws IOException {
        if (!closed) {
            closed = true;
            out.flush();
        }
    }
}
