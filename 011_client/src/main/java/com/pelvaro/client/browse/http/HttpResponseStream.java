package com.pelvaro.client.browse.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;

/**
 * A specialized input stream that reads exactly one HTTP head and 1 or more
 * packets of response data for an NFuse request.
 *
 */
class HttpResponseStream extends FilterInputStream {

    /**
     * All reads go through this buffer so the mark/reset in readStatusLine works and read-ahead
     * bytes are not lost.
     */
    BufferedInputStream buffer;

    /** Number of bytes in the XML response */
    int contentLength = 0;

    /** Buffer accumulating XML response */
    byte[] body = null;

    /** Position in body at which to start reading on subsequent calls to read() */
    int bodyPos = 0;

    /** Last accessible position in body */
    int bodyEnd = 0;

    /** Indicates whether the Html has chunked transfer coding. */
    boolean chunked = false;

    /** Indicates whether Http headers have been read */
    boolean headersRead = false;

    boolean lastPacket = false;


    HttpResponseStream(InputStream in) throws IOException {
        super(in);
        // The size matches the mark limit in readStatusLine, and the status and header block must
        // fit within it for reset to succeed.
        buffer = new BufferedInputStream(in, 8192);
    }

    /**
     * {@inheritDoc}
     */
    public int read(byte b[], int off, int len) throws IOException {
        // Make sure headers are read
        ensureHeaders();

        // Calculate number of bytes available
        int count = 0;
        // available() may load the next packet. Returns 0 rather than -1 when nothing is
        // available; end of data is never signalled as -1.
        int available = available();
        if (available > 0) {
            // At most len bytes are copied; the rest stays for the next call.
            count = Math.min(available, len);
            System.arraycopy(body, bodyPos, b, off, count);
            bodyPos += count;
        }
        return count;
    }

    private void ensureHeaders() throws IOException {
        if (!headersRead) {
            // Headers are parsed lazily, on the first read.
            readStatusLine();
            chunked = parseHeaders();
            headersRead = true;
        }
    }

    /**
     * Reads the status line and any headers preceding it.
     *
     * @throws ProtocolException if anything other than a success status is
     *                           encountered.
     */
    private void readStatusLine() throws IOException {
        // For a 200 response, the reset puts the block back so parseHeaders can re-read it through
        // expectLine. A 100 Continue block is consumed, and the next block is expected to be the
        // 200 header.
        buffer.mark(8192);
        String statusLine = readHeaderBlock(POS_DOUBLE_CRLF);
        // Matching uses indexOf over the whole block, so these texts are found anywhere in the
        // headers.
        if (statusLine.indexOf("HTTP/1.1 100 Continue") >= 0) {
            return; // ignore continue
        } else if (statusLine.indexOf("HTTP/1.1 200 OK") >= 0) {
            buffer.reset();
            return;
        }
        if (!statusLine.startsWith("HTTP/"))
            throw new ProtocolException("non-HTTP server contacted");
        if (!statusLine.startsWith("HTTP/1.1 "))
            throw new ProtocolException("HTTP version mismatch");

        // Skips the 9 characters of "HTTP/1.1 ", e.g. "HTTP/1.1 404 Not Found" gives "HTTP error
        // 404 Not Found".
        String errorMsg = statusLine.substring(9);
        int bodyStart = errorMsg.indexOf("\r\n");
        if (bodyStart > 0)
            errorMsg = errorMsg.substring(0, bodyStart);
        throw new ProtocolException("HTTP error " + errorMsg);
    }

    private boolean parseHeaders() throws IOException {
        // Lowercasing the block makes header-name matching case-insensitive.
        String headers = expectLine("HTTP/1.1 200 OK").toLowerCase();
        final String CHUNKED = "Transfer-Encoding: chunked".toLowerCase();
        boolean chunked = (headers.indexOf(CHUNKED) != -1);
        // For a chunked body each chunk carries its own length, and Content-Length is ignored.
        if (chunked) contentLength = 0;
        else {
            final String CONTENT_LENGTH = "Content-length: ".toLowerCase();
            int contentLengthStart = headers.indexOf(CONTENT_LENGTH);
            if (contentLengthStart == -1) {
                throw new ProtocolException("Missing " +
                  CONTENT_LENGTH + " in " + headers);
            }
            contentLengthStart += CONTENT_LENGTH.length();
            // The value runs to the next CRLF, or to the end of the block for the last header,
            // since the blank line was stripped. "010" decodes as 8, "0x10" as 16, and non-numeric
            // text throws NumberFormatException.
            int eol = headers.indexOf("\r\n", contentLengthStart);
            if (eol == -1) eol = headers.length();
            // Note this decode interprets strings starting
            // with '0' or '0x' differently than ordinary decimal integers
            contentLength = Integer.decode(
                              headers.substring(contentLengthStart, eol)
                                   ).intValue();
        }
        return chunked;
    }

    private String expectLine(String expected) throws IOException {
        String line = readHeaderBlock(POS_DOUBLE_CRLF);
        if (line.indexOf(expected) >= 0) return line;

        int eol = line.indexOf("\r\n");
        if (line.startsWith("HTTP/1.1 ")) {
            String statusLine = line.substring("HTTP/1.1 ".length(), eol);
            throw new ProtocolException(
              "HTTP error \"" + statusLine + "\", expected \"" + expected + "\"");
        }

        String firstLine = line.substring(0, eol);
        throw new ProtocolException("Received \"" + firstLine + "\", expected \"" + expected + "\"");
    }

    /**
     * Each state equals the number of terminator characters matched so far, which readHeaderBlock
     * uses to strip them.
     */
    final static private int NORMAL = 0;
    final static private int POS_CR = 1;
    final static private int POS_CRLF = 2;
    final static private int POS_CRLFCR = 3;
    final static private int POS_DOUBLE_CRLF = 4;

    /**
     * Reads a block of http header lines up to and including a designated
     * sequence of carriage-return or line feed characters.
     *
     * @param lastLineState specifies the characters needed to terminate the
     *                      header
     * @throws IOException
     */
    private String readHeaderBlock(int lastLineState) throws IOException {
        ByteArrayOutputStream scratch = new ByteArrayOutputStream();

        // One byte at a time so nothing past the terminator is consumed, leaving the body to start
        // right after it.
        for (int i = NORMAL; i != lastLineState; ) {
            byte[] b = new byte[1];
            int nread = buffer.read(b, 0, 1);
            if (nread != 1) throw new ProtocolException("Exhausted input");

            scratch.write(b, 0, nread); // append to scratch
            i = checkRN(i, b[0]);       // move to next state
        }
        String s = scratch.toString();
        // For example, POS_CRLF (2) strips "\r\n" and POS_DOUBLE_CRLF (4) strips "\r\n\r\n". Bytes
        // are decoded with the platform default charset.
        return s.substring(0, s.length() - lastLineState);
    }

    /**
     * Advances state in final loop while reading the trailing part of a CRLF
     * block terminator (for example POS_CR for a final CRLFCR which is a
     * truncated section of the final CRLFCRLF block terminator).
     *
     * @param state           value of the state after the previous character was read
     * @param characterToTest value of the next character in the stream
     * @return state corresponding to this byte
     */
    private int checkRN(int state, int characterToTest) {
        int thisByte = characterToTest;
        switch (state) {
            case NORMAL:
                if (thisByte == '\r')
                    return POS_CR;
                break;

            // A second CR returns to NORMAL rather than staying in POS_CR, so "\r\r\n" does not
            // complete a line ending.
            case POS_CR:
                if (thisByte == '\n')
                    return POS_CRLF;
                return NORMAL;

            case POS_CRLF:
                if (thisByte == '\r')
                    return POS_CRLFCR;
                return NORMAL;

            case POS_CRLFCR:
                if (thisByte == '\n')
                    return POS_DOUBLE_CRLF;
                return NORMAL;
        }
        return NORMAL;
    }

    /**
     * Read the size of a chunk.
     *
     * @param skipHeader if true then assumes that there is a CRLF leftover
     *                   from the previous chunk, which should be ignored.
     */
    private int readHexLength(boolean skipHeader) throws IOException {
        // After the first chunk, the CRLF that ended the previous chunk's data must be consumed
        // before the size line.
        if (skipHeader) readHeaderBlock(POS_CRLF);
        // The size line is bare hex, e.g. "1a" gives 26. Anything after the hex digits makes
        // decoding throw NumberFormatException.
        return Integer.decode("0x" + readHeaderBlock(POS_CRLF)).intValue();
    }

    /**
     * Reads the next NFuse XML packet from the HTTP body. Implicitly moves the
     * current position of the fresh packet to the start.
     *
     * @throws IOException
     */
    private void readNextPacket() throws IOException {
        // lastPacket becomes true after the first packet. For chunked bodies it means a CRLF must
        // be skipped, and for Content-Length bodies a second packet is a protocol error.
        if (chunked)
            contentLength = readHexLength(lastPacket);
        else if (lastPacket)
            throw new ProtocolException("No more Xml packets");
        readBody(contentLength);
        if (!lastPacket) lastPacket = true;
        // A zero-length packet leaves body untouched but sets bodyEnd to 0, so available then
        // reports 0.
        bodyPos = 0;
        bodyEnd = contentLength;
    }

    /**
     * Read contentLength bytes of data from the buffer into body
     */
    private void readBody(int contentLength) throws IOException {
        if (contentLength == 0) return;
        if (contentLength < 0)
            throw new ProtocolException("Invalid content length " + contentLength);

        // Read the entire packet (to prevent blocking on future reads),
        // growing storage only as data actually arrives
        ByteArrayOutputStream data =
            new ByteArrayOutputStream(Math.min(contentLength, 8192));
        byte[] chunk = new byte[8192];
        for (int pos = 0; pos < contentLength; ) {
            int nread = buffer.read(chunk, 0, Math.min(chunk.length, contentLength - pos));
            // Input ending before the declared length is a protocol error; a partial body is never
            // kept.
            if (nread < 0) throw new ProtocolException("Exhausted input");
            data.write(chunk, 0, nread);
            pos += nread;
        }
        body = data.toByteArray();
    }

    /**
     * {@inheritDoc}
     */
    public int available() throws IOException {
        // bodyEnd 0 means no packet is loaded yet or the last one was empty, and both cases fetch
        // the next packet.
        if (bodyEnd == 0 || bodyPos >= bodyEnd)
            readNextPacket();
        return bodyEnd - bodyPos;
    }
}
