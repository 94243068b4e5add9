package com.pelvaro.client.io.net.ip;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;

/**
 * Reads the body of an HTTP response sent with "Transfer-Encoding: chunked", the headers having
 * been read already: each chunk is a hexadecimal size line, the data and a CRLF; a zero size and
 * the trailer lines end the body.
 */
class ChunkedInputStream extends FilterInputStream {
    private int remaining = 0;
    private boolean done = false;

    ChunkedInputStream(InputStream in) {
        super(in);
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) == 1 ? (b[0] & 0xff) : -1;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining == 0 && !nextChunk()) {
            return -1;
        }
        int n = in.read(b, off, Math.min(len, remaining));
        if (n < 0) {
            throw new ProtocolException("Chunk ended early");
        }
        remaining -= n;
        if (remaining == 0) {
            readLine(); // the CRLF after the chunk data
        }
        return n;
    }

    public int available() throws IOException {
        return Math.min(remaining, in.available());
    }

    private boolean nextChunk() throws IOException {
        if (done) {
            return false;
        }
        String line = readLine();
        int ext = line.indexOf(';');
        try {
            remaining = Integer.parseInt((ext < 0 ? line : line.substring(0, ext)).trim(), 16);
        } catch (NumberFormatException e) {
            throw new ProtocolException("Bad chunk size: " + line);
        }
        if (remaining == 0) {
            // skip the trailer up to the empty line
            while (readLine().length() > 0) {
            }
            done = true;
        }
        return !done;
    }

    private String readLine() throws IOException {
        StringBuffer line = new StringBuffer();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new ProtocolException("Chunked body ended early");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
