package com.zalmerix.keystore;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * The id of an SSL session, as the server hello gives it (0 to 32 bytes); an empty id names no
 * session.
 */
public class SessionId implements Serializable {

    private byte[] id;

    /** An empty id. */
    public SessionId() {
        this(new byte[0]);
    }

    public SessionId(byte[] id) {
        this.id = id.clone();
    }

    /** Reads an id written as one length byte and the bytes. */
    public SessionId(InputStream in) throws IOException {
        int length = in.read();
        if (length < 0 || length > 32)
            throw new IOException("Bad session id length");
        id = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(id, read, length - read);
            if (n < 0)
                throw new IOException("Session id cut short");
            read += n;
        }
    }

    public boolean isEmpty() {
        return id.length == 0;
    }

    /** The bytes of the id. */
    public byte[] getBytes() {
        return id.clone();
    }

    /** The id as the hello messages write it: its length byte and its bytes. */
    public byte[] toBytes() {
        byte[] encoded = new byte[id.length + 1];
        encoded[0] = (byte) id.length;
        System.arraycopy(id, 0, encoded, 1, id.length);
        return encoded;
    }

    public boolean equals(Object other) {
        return other instanceof SessionId && java.util.Arrays.equals(id, ((SessionId) other).id);
    }

    public int hashCode() {
        return java.util.Arrays.hashCode(id);
    }
}
