/*
 * Decodes an HTTP/1.1 response from the wrapped stream into its body bytes. The first read parses
 * the status line and header block and decides between a single Content-length body and
 * Transfer-Encoding: chunked. available() loads the next chunk into chunkBuffer whenever the
 * current one is used up, and read copies from it. All input goes through the private
 * BufferedInputStream, whose mark/reset lets a 200 OK block be re-read as headers. A 100 Continue
 * block is consumed, and the following block must then contain 200 OK.
 */
package com.pelvaro.client.browse.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;

/** 
 * <p>
 * This class reads chunks from HTTP output into buffer and 
 * returns its contents from read() call as a stream.
 * </p>
 * 
 * <code> HTTP/1.1 200 Ok
 * <br>
 * HTTP Chunk header following:<br>
 * Chunk-Length: 3C<br>
 * [crlf]
 * <br>
 * <br>
 * Chunk data following<br>
 * [crlf]
 * <br>
 * 123456789ABC<br>
 * [crlf]<br>
 * 0<br>
 * </code>
 */
class ChunkedHttpInputStream extends FilterInputStream
{

    /**
     * Size of the read buffer.
     */
    private static final int BUFFER_SIZE = 8192;
    
    /**
     * http header expectation: continue request
     */
    static final String HTTP_CONTINUE = "HTTP/1.1 100 Continue";
    
    /**
     * http header expectation: response
     */
    static final String HTTP_OK = "HTTP/1.1 200 OK";
    
    /**
     * http header 1 : content-length
     */
    static final String CONTENT_LENGTH_HEADER = "Content-length: ";
    
    /**
     * http header 2 : transfer-encoding and chunked
     */
    static final String CHUNKED_HEADER = "Transfer-Encoding: chunked";


    /**
     * All parsing reads through this buffer and not the inherited stream. Bytes already pulled
     * into it would be skipped by direct reads on the wrapped stream.
     */
    BufferedInputStream buffered;
    /**
     * Holds the body size from Content-length, or the size of the chunk just read in chunked mode.
     */
    int contentLength = 0;
    /**
     * Reused across chunks and reallocated only when a larger chunk arrives, so it can be longer
     * than chunkLength.
     */
    byte[] chunkBuffer = null;
    /**
     * Read position within the current chunk. Once it reaches chunkLength, the chunk is used up.
     */
    int chunkPos = 0;
    int chunkLength = 0;
    boolean chunked = false;
    boolean headersRead = false;
    /**
     * Becomes true once the first chunk is loaded. After that, chunk-size reads must first consume
     * the CRLF that ends the previous chunk's data, and a non-chunked body cannot be loaded again.
     */
    boolean started=false;

    ChunkedHttpInputStream(InputStream in) throws IOException
    {
        super(in);
        buffered = new BufferedInputStream(in, BUFFER_SIZE);
    }

    /**
     * Copies from at most one chunk per call. A call can therefore return fewer bytes than length
     * even when more chunks follow.
     */
    public int read(byte[] buff, int offset, int length) throws IOException
    {
        ensureHeadersRead();
        int bytesRead = 0;
        // Detects the end of the body. A non-chunked body ends once consumed; a chunked one ends
        // at the zero-size last chunk. This check runs before available(), so a finished
        // non-chunked body returns -1 instead of reaching the "No more Xml packets" error.
        if (started && chunkPos >= chunkLength && (!chunked || chunkLength == 0))
        {
            return -1;
        }
        int avail = available();
        // available() may load a new chunk here. Zero means that chunk is empty, e.g. a
        // Content-length of 0 or the final chunk.
        if (avail == 0)
        {
            return -1;
        }

        if(avail > 0)
        {
            bytesRead = Math.min(avail, length);
            System.arraycopy(chunkBuffer, chunkPos, buff, offset, bytesRead);
            chunkPos += bytesRead;
        }

        return bytesRead;
    }
    
    private void ensureHeadersRead() throws IOException
    {
        if (!headersRead)
        {
            readStatusLine();
            this.chunked = parseHeaders();
            headersRead = true;
        }
    }
    
    /* throws exception unless the status is 100 Continue or 200 OK */
    private void readStatusLine() throws IOException
    {
        // Mark before reading so a 200 OK block can be pushed back and re-read in full by
        // parseHeaders.
        buffered.mark(BUFFER_SIZE); // 8K is okay since status lines are short
        // Reads through the first blank line. With 100 Continue, this interim block is consumed
        // and the next block must contain 200 OK.
        String statusLine = readHeaderBlock(4);
        if (statusLine.indexOf(HTTP_CONTINUE) >= 0)
        {
            return; // okay, http continue, proceed
        } 
        else if (statusLine.indexOf(HTTP_OK) >= 0)
        {
            // okay, not http continue, but http ok, so reset the stream
            buffered.reset();
            return;
        } 
        else
        {
            // any other status
            if (!statusLine.startsWith("HTTP/"))
            {
                throw new ProtocolException("non-HTTP server contacted");
            } 
            else if (!statusLine.startsWith("HTTP/1.1 "))
            {
                throw new ProtocolException("HTTP version mismatch");
            }
            // trim status line
            String reason = statusLine.substring("HTTP/1.1 ".length());
            // Keeps only the status text, e.g. "HTTP/1.1 404 Not Found\r\n..." becomes "HTTP error
            // 404 Not Found".
            int crlf = reason.indexOf("\r\n");
            if (crlf > 0)
            {
                reason = reason.substring(0, crlf);
            }
            throw new ProtocolException("HTTP error " + reason);
        }
    }

    /**
     * @return <CODE>true</CODE> if next chunk of data will be read as a chunk
     * @throws IOException Thrown if status lines and content length headers are not available
     */
    private boolean parseHeaders() throws IOException
    {
        // Headers are lower-cased so both header names match in any case.
        String headers = readUntilHeader(HTTP_OK);
        headers = headers.toLowerCase();
        
        String chunkedHeaderLC = CHUNKED_HEADER.toLowerCase();
        boolean chunked = headers.indexOf(chunkedHeaderLC) != -1;

        if (!chunked)
        {
            String contentLengthHeaderLC = CONTENT_LENGTH_HEADER.toLowerCase();
            int i = headers.indexOf(contentLengthHeaderLC);
            if(i == -1)
            {
                throw new ProtocolException("Missing " + contentLengthHeaderLC + " in " +
                        headers);
            }
            i += contentLengthHeaderLC.length();
            int eol = headers.indexOf("\r\n", i);
            // The value runs to the next CRLF or to the end of the block, e.g. "content-length:
            // 57" gives 57. Integer.decode also accepts a 0x prefix.
            contentLength = Integer.decode(headers.substring(i, eol == -1 ? headers.length() : eol));
        }
        else
        {
            // In chunked mode, sizes are read per chunk in readNextChunk.
            contentLength = 0;
        }
        return chunked;
    }

    private String readUntilHeader(String expectedHeader) throws IOException
    {
        // Reads the next block up to a blank line and requires the expected status text in it;
        // otherwise the first line is reported.
        String headers = readHeaderBlock(4);
        if(headers.indexOf(expectedHeader) >= 0)
        {
            return headers;
        }
        else
        {
            int crlf = headers.indexOf("\r\n");
            String header;
            if (headers.startsWith("HTTP/1.1 "))
            {
                header = headers.substring("HTTP/1.1 ".length(), crlf);
                throw new ProtocolException("HTTP error \"" + header + "\", expected \"" +
                        expectedHeader + "\"");
            }
            else
            {
                header = headers.substring(0, crlf);
                throw new ProtocolException("Received \"" + header + "\", expected \"" +
                    expectedHeader + "\"");
            }
        }
    }

    /**
     * States of a matcher for CR LF CR LF. Each byte advances one state if it is the next expected
     * character, and otherwise resets to STATE_START. readHeaderBlock(2) therefore stops after one
     * CRLF, and readHeaderBlock(4) stops after a blank line.
     */
    static final int STATE_START = 0;
    static final int STATE_AFTER_CR = 1;
    static final int STATE_AFTER_LF = 2;
    static final int STATE_AFTER_CRLF_CR = 3;
    static final int STATE_DONE = 4;

    /** 
     * Reads bytes from stream until expected CRLF count is reached. 
     * Returns block as a String.
     */     
    private String readHeaderBlock(int maxState) throws IOException
    {
        // Reads one byte at a time so nothing past the terminator is consumed. The result drops
        // the last maxState bytes, e.g. "3c\r\n" with maxState 2 gives "3c".
        int state = STATE_START;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while (state != maxState)
        {
            // read single byte
            byte[] bbuf = new byte[1];
            int count = buffered.read(bbuf, 0, bbuf.length);
            if (count == 1)
            {
                baos.write(bbuf, 0, count);
            } 
            else
            {
                // End of stream before the terminator is an error, not an empty block.
                throw new ProtocolException("Exhausted input");
            }
            int b = bbuf[0];
            state = nextHeaderState(state, b);
        }
        // Bytes are converted to text with the platform default charset.
        String block = baos.toString();
        return block.substring(0,block.length() - maxState);
    }
   
    private int nextHeaderState(int state, int b)
    {
        int newState = STATE_START;
        switch (state)
        {
        case STATE_START:
            if (b == '\r')
            {
                newState = STATE_AFTER_CR;
            }
            break;
        case STATE_AFTER_CR:
            if (b == '\n')
            {
                newState = STATE_AFTER_LF;
            }
            break;
        case STATE_AFTER_LF:
            if (b == '\r')
            {
                newState = STATE_AFTER_CRLF_CR;
            }
            break;
        case STATE_AFTER_CRLF_CR:
            if (b == '\n')
            {
                newState = STATE_DONE;
            }
            break;
        }
        return newState;
    }

    /**
     * testing is true after the first chunk. The extra readHeaderBlock(2) then discards the CRLF
     * after the previous chunk's data. The size line is hex, e.g. "3c" decodes as 0x3c = 60.
     */
    private int readChunkSize(boolean testing) throws IOException
    {
        if (testing)
        {
            readHeaderBlock(2);
        }
        return Integer.decode("0x" + readHeaderBlock(2));
    }

    private void readNextChunk() throws IOException
    {
        if (chunked)
        {
            contentLength = readChunkSize(started);
        }
        else if (started)
        {
            // A non-chunked body is loaded in one piece on the first call, so a second load fails.
            throw new ProtocolException("No more Xml packets");
        }

        // For a zero size nothing is read and chunkLength stays 0, which read reports as end of
        // stream.
        readChunkData(contentLength);

        if (!started)
        {
            started = true;
        }

        chunkPos = 0;
        chunkLength = contentLength;
    }

    private void readChunkData(int length) throws IOException
    {
        if (length == 0) return;
        // The buffer only grows, never shrinks.
        if (chunkBuffer == null || chunkBuffer.length < length) 
        {
            chunkBuffer = new byte[length];
        }
        int n = 0;
        // Loops because a single read may return fewer bytes than requested.
        while (n<length)
        {
            int count = buffered.read(chunkBuffer, n, length-n);
            if (count < 0)
            {
                throw new ProtocolException("Exhausted input");
            }
            n += count;
        }
    }

    public int available() throws IOException 
    {
        // Loads the next chunk when none is loaded or the current one is used up, so this call can
        // block or throw. It returns the bytes left in the current chunk, not the whole remaining
        // body.
        if (chunkLength == 0 || chunkPos >= chunkLength)
        {
            readNextChunk();
        }
        return chunkLength - chunkPos;
    }

}
