/*
 * Strips a leading PJL job header from a print data stream before anything reads it. On the first
 * read of any form, the stream checks whether the data begins with the header bytes. If it does
 * not, it rewinds and the data passes through unchanged. If it does, the header and the following
 * lines that start with "@" are dropped.
 */
package com.pelvaro.client.module.vd.printer;

import com.pelvaro.client.PlatformInfo;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

class PjlHeaderSkipStream
extends FilterInputStream {
    /**
     * Cleared on the first read of any kind, so the header check happens once per stream.
     */
    boolean headerPending;
    private static byte[] header;
    private static final String HEADER_TEXT = "\u001b%-12345X@PJL JOB\n";

    PjlHeaderSkipStream(InputStream inputStream) {
        // Buffered so that mark and reset work, which lets the stream rewind when the header is
        // absent.
        super(new BufferedInputStream(inputStream));
        this.headerPending = true;
    }

    @Override
    public int read() throws IOException {
        if (this.headerPending) {
            this.skipHeader();
        }
        return super.read();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        if (this.headerPending) {
            this.skipHeader();
        }
        return super.read(buffer);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (this.headerPending) {
            this.skipHeader();
        }
        return super.read(buffer, offset, length);
    }

    // Skips a leading PJL job header and the "@" lines that follow it.
    private void skipHeader() throws IOException {
        this.headerPending = false;
        this.in.mark(1024);
        byte[] prefix = new byte[header.length];
        this.in.read(prefix);
        for (int i = 0; i < header.length; ++i) {
            if (PjlHeaderSkipStream.header[i] == prefix[i]) continue;
            this.in.reset();
            return;
        }
        this.in.mark(1024);
        boolean atLineStart = true;
        int ch = 0;
        // Each line after the header must start with "@" (64) to be skipped. At the first line
        // that does not, reset returns to that line's start, which the mark set after each newline
        // (10) preserves. For "@PJL SET A\n%!PS", the next byte read is "%".
        while ((ch = this.in.read()) != -1) {
            if (atLineStart) {
                if (ch != 64) {
                    this.in.reset();
                    return;
                }
                atLineStart = false;
            }
            if (ch != 10) continue;
            atLineStart = true;
            this.in.mark(1024);
        }
    }

    static {
        try {
            // The header bytes are encoded with the platform's alias for ASCII.
            header = "\u001b%-12345X@PJL JOB\n".getBytes(PlatformInfo.getEncodingAlias("ASCII"));
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
        }
    }
}
