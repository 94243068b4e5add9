/*
 * Collects a packet's payload in a 64 KiB array and then decodes it as little-endian integers and
 * strings. consumeData appends bytes at readPos, so filling and reading share one cursor. mark()
 * then records the filled length in writePos and rewinds readPos to 0, after which the read
 * methods walk forward from the start. reset() empties the buffer for the next fill.
 */
package com.pelvaro.client.module.framing;

import com.pelvaro.client.module.ChannelContext;
import com.pelvaro.client.module.DataConsumer;

import java.io.IOException;

/**
 * A fixed-size byte buffer that is filled through consumeData and then read back.
 */
public class InputBuffer implements ChannelContext, DataConsumer {
    private byte[] buf;
    /**
     * Capacity in bytes; consumeData refuses any chunk that would not fit between readPos and the
     * end of the array.
     */
    private static final int BUFFER_SIZE = 65536;
    /**
     * Single cursor for both phases: consumeData advances it while filling, mark() rewinds it to
     * 0, and every read method moves it forward.
     */
    private int readPos;
    /**
     * Set only by mark() and reset(); it marks where filled data ends, so available() can report
     * the unread remainder.
     */
    private int writePos;
    private boolean closed = false;

    public InputBuffer() {
        buf = new byte[BUFFER_SIZE];
        writePos = 0;
        readPos = 0;
    }

    public byte readByte() throws IOException {
        return buf[readPos++];
    }

    public void readFully(byte[] buf, int off, int len) throws IOException {
        System.arraycopy(this.buf, readPos, buf, off, len);
        readPos += len;
    }

    public int readUnsignedByte() throws IOException {
        return buf[readPos++] & 0xFF;
    }

    /**
     * Little-endian with sign extension: bytes 00 80 give 0x8000, bit 15 is set, so the upper bits
     * are filled with ones to yield -32768.
     */
    public int readShort() throws IOException {
        int v = ((buf[readPos] & 0xFF) | ((buf[readPos + 1] & 0xFF) << 8));
        readPos += 2;
        if ((v & 0x8000) != 0) {
            v |= 0xFFFF0000;
        }
        return v;
    }

    public int readUnsignedShort() throws IOException {
        int v = ((buf[readPos] & 0xFF) | ((buf[readPos + 1] & 0xFF) << 8));
        readPos += 2;
        return v;
    }

    /**
     * Same scheme over three bytes with bit 23 as the sign, so FF FF FF reads as -1, while
     * readUnsignedInt24 would give 16777215.
     */
    public int readInt24() throws IOException {
        int v = ((buf[readPos] & 0xFF) | ((buf[readPos + 1] & 0xFF) << 8) |
                ((buf[readPos + 2] & 0xFF) << 16));
        readPos += 3;
        if ((v & 0x800000) != 0) {
            v |= 0xFF000000;
        }
        return v;
    }

    public int readUnsignedInt24() throws IOException {
        int v = ((buf[readPos] & 0xFF) | ((buf[readPos + 1] & 0xFF) << 8) |
                ((buf[readPos + 2] & 0xFF) << 16));
        readPos += 3;
        return v;
    }

    public int readInt() throws IOException {
        // The top byte is left unmasked because its sign bits shift out past bit 31, which still
        // gives the full signed 32-bit value.
        int v = ((buf[readPos] & 0xFF) | ((buf[readPos + 1] & 0xFF) << 8) | ((buf[readPos + 2] & 0xFF) << 16) |
                (buf[readPos + 3] << 24));
        readPos += 4;
        return v;
    }

    public void skip(int bytes) throws IOException {
        readPos += bytes;
    }

    public String readString(int type, int len) throws IOException {
        String s = null;
        // Type 1 reads len characters of two bytes each; any other type reads len bytes decoded
        // with the platform default charset.
        if (type == 1) {
            // two bytes per character, low byte first
            StringBuffer sb = new StringBuffer();
            for (int ix = 0; ix < len * 2; ix += 2) {
                sb.append((char) ((buf[readPos + ix] & 0xFF) | ((buf[readPos + ix + 1] & 0xFF) << 8)));
            }
            s = new String(sb);
        } else {
            s = new String(buf, readPos, len);
        }
        // Advances by the bytes consumed, so a type 1 string of 3 characters moves readPos by 6.
        readPos += len * ((type == 1) ? 2 : 1);
        return s;
    }

    /**
     * Only meaningful after mark(); while filling, readPos counts written bytes and writePos still
     * holds the old mark.
     */
    public int available() {
        return writePos - readPos;
    }

    /**
     * DataConsumer
     */
    public void consumeData(byte[] b, int offset, int length) {
        // Checks that the source range lies inside b and that there is room from readPos to the
        // end of buf; with readPos at 65000, a 600-byte chunk is rejected because only 536 bytes
        // remain.
        if (b == null || offset < 0 || length < 0 || offset > b.length - length
                || readPos < 0 || length > buf.length - readPos) {
            throw new IndexOutOfBoundsException("Data does not fit input buffer");
        }
        System.arraycopy(b, offset, buf, readPos, length);
        readPos += length;
    }

    public void endConsuming(int status, Throwable t) {
        closed = true;
    }

    /**
     * commands
     */
    public void mark() {
        // Ends filling: the bytes written so far become the readable length, and reading restarts
        // at offset 0.
        writePos = readPos;
        readPos = 0;
    }

    public void reset() {
        // Discards all written or unread data, so the next consumeData starts at offset 0.
        writePos = 0;
        readPos = 0;
    }
}
