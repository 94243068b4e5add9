/*
 * Reads an HTTP response from a raw stream and serves its body. The stream must start with a "100
 * Continue" header block followed by a "200 OK" block. The body is either one Content-length block
 * or a series of hex-sized chunks. The first read calls ensureHeaders, which consumes both header
 * blocks and sets xmlMode when the chunked header is present. After that, available loads the next
 * chunk into buffer whenever the current one is used up, and read copies from buffer at bufferPos.
 * Header and size lines are found by the CRLF state machine in readString, which reads the source
 * one byte at a time.
 */
package com.pelvaro.client.browse.http;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;

/**
 * FilterInputStream that de-chunks a chunked HTTP response.
 *
 */
class ChunkedInputStream extends FilterInputStream {

    static final String STATUS_CONTINUE = "HTTP/1.1 100 Continue";
    static final String STATUS_OK = "HTTP/1.1 200 OK";
    static final String CONTENT_LENGTH_HEADER = "Content-length: ";
    static final String CHUNKED_HEADER = "Transfer-Encoding: chunked";

    /**
     * Kept separately from the inherited field, and all raw reads go through it directly.
     */
    InputStream source;
    /**
     * True when the response uses chunked transfer encoding; it decides whether readNextChunk
     * reads a size line or reuses the Content-length value.
     */
    boolean xmlMode = false;

    // HTTP Response state
    boolean headersRead = false;
    /**
     * Size of the current block: in plain mode it holds the Content-length, and in chunked mode a
     * value of 0 marks the terminating chunk.
     */
    int chunkLength;
    /**
     * Set once the first body block is loaded; after that, plain mode refuses a second load, and
     * chunked mode expects a CRLF after the previous chunk's data.
     */
    boolean lastChunkRead = false;

    // Buffered input
    byte[] buffer;
    int bufferPos;
    int bufferLength;

    ChunkedInputStream(InputStream source) throws IOException {
        super(source);
        this.source = source;
    }

    public int read(byte[] buf, int offset, int len) throws IOException {

        ensureHeaders();

        int numRead = 0;
        // End of stream: in plain mode once the single body block is consumed, in chunked mode
        // only after the zero-size chunk has been read.
        if (lastChunkRead && bufferPos >= bufferLength && (!xmlMode || chunkLength == 0)) {
            return -1;
        }
        // available may load the next block; a result of 0 means a zero-length block was loaded,
        // so the call reports end of stream.
        int numAvailable = available();
        if (numAvailable == 0) {
            return -1;
        }
        if (numAvailable > 0) {
            numRead = Math.min(numAvailable, len);
            System.arraycopy(buffer, bufferPos, buf, offset, numRead);
            bufferPos += numRead;
        }

        return numRead;
    }

    private void ensureHeaders() throws IOException {

        if (!headersRead) {
            readContinueHeader();
            xmlMode = readResponseHeader();
            headersRead = true;
        }
    }

    private void readContinueHeader() throws IOException {

        readExpectedLine(STATUS_CONTINUE);
    }

    private boolean readResponseHeader() throws IOException {

        // Force the response to lower case to do case insensitive search
        String response = readExpectedLine(STATUS_OK).toLowerCase();

        // Look for the chunked header, then the 'content-length' header
        boolean chunked = response.indexOf(CHUNKED_HEADER.toLowerCase()) != -1;

        if (!chunked) {
            String header = CONTENT_LENGTH_HEADER.toLowerCase();
            int index = response.indexOf(header);
            if (index != -1) {
                int end = response.indexOf("\r\n", index + header.length());
                String value = response.substring(index + header.length(), end == -1 ? response.length() : end);
                chunkLength = Integer.decode(value).intValue();
            } else {
                // Server response is not valid.
                throw new ProtocolException("Missing " + header + " in " + response);
            }

        } else {
            chunkLength = 0;
        }

        return chunked;
    }


    /**
     * readString(4) stops at the blank line, so the whole header block is searched, not just the
     * status line; if the expected status is absent, a ProtocolException is thrown.
     */
    private String readExpectedLine(String expected) throws IOException {
        String response = readString(4);
        if (response.indexOf(expected) == -1) {
            throw new ProtocolException("Failed to find: " + expected);
        }
        return response;
    }


    // Reads byte by byte until the terminator state is reached, then strips the terminator
    private String readString(int maxState) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] c = null;
        // The update step runs after the body, so c[0] is set before nextState reads it. maxState
        // picks the terminator: 2 stops at the first CRLF and 4 at CRLF CRLF, and those terminator
        // chars are cut from the result.
        for (int state = 0; state != maxState; state = nextState(state, c[0])) {
            c = new byte[1];
            int n = source.read(c, 0, 1);
            if (n == 1) {
                baos.write(c, 0, n);
            } else {
                throw new ProtocolException("Exhausted input");
            }
        }

        String response = baos.toString();
        return response.substring(0, response.length()-maxState);
    }

    static final int STATE_START = 0;
    static final int STATE_CR    = 1;
    static final int STATE_LF    = 2;
    static final int STATE_CRLF  = 3;
    static final int STATE_DONE  = 4;

    /**
     * Tracks progress through CR LF CR LF; any byte that does not continue the sequence, including
     * a second CR, drops back to STATE_START.
     */
    private int nextState(int state, int in) {
        int newState = STATE_START;

        switch (state) {
        case STATE_START:   newState = (in == '\r') ? STATE_CR    : STATE_START; break;
        case STATE_CR:      newState = (in == '\n') ? STATE_LF    : STATE_START; break;
        case STATE_LF:      newState = (in == '\r') ? STATE_CRLF  : STATE_START; break;
        case STATE_CRLF:    newState = (in == '\n') ? STATE_DONE  : STATE_START; break;
        }

        return newState;
    }


    private int readChunkSize(boolean skipCRLF) throws IOException {
        if (skipCRLF) {
            readString(2);
        }
        // The size line is hex without a prefix, so "0x" is added for Integer.decode; for example
        // "1a" becomes 26. A size line with an extension or other non-hex text throws
        // NumberFormatException.
        return Integer.decode("0x" + readString(2)).intValue();
    }

    private int readChunkSize() throws IOException {
        return readChunkSize(true);
    }

    private void readNextChunk() throws IOException {

        if (xmlMode) {
            // The first chunk size follows the header block directly; each later size line comes
            // after the CRLF that ends the previous chunk's data, which readChunkSize(true) skips.
            chunkLength = readChunkSize(lastChunkRead);
        } else if (lastChunkRead) {
            throw new ProtocolException("No more Xml packets");
        }

        readChunkData(chunkLength);

        if (!lastChunkRead) {
            lastChunkRead = true;
        }

        bufferPos = 0;
        bufferLength = chunkLength;
    }

    private void readChunkData(int readLen) throws IOException {

        if (readLen < 0) {
            throw new ProtocolException("Invalid chunk length: " + readLen);
        }

        if (readLen == 0) {
            return;
        }

        // Keep reading until we've read all that we're asked for; storage grows
        // with the data actually received rather than with the announced length
        int blockSize = Math.min(readLen, 8192);
        ByteArrayOutputStream data = new ByteArrayOutputStream(blockSize);
        byte[] block = new byte[blockSize];
        int numRead;
        int len = readLen;
        while (len > 0) {
            numRead = source.read(block, 0, Math.min(len, block.length));
            if (numRead < 0) {
                throw new ProtocolException("Exhausted input");
            }
            data.write(block, 0, numRead);
            len -= numRead;
        }
        buffer = data.toByteArray();
    }

    public int available() throws IOException {

        // An empty or fully consumed buffer triggers loading the next block; this needs the
        // headers to have been read first, which read ensures.
        if (bufferLength == 0 || bufferPos >= bufferLength) {
            readNextChunk();
        }

        return bufferLength-bufferPos;
    }
}
