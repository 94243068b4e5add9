/*
 * Stores received payload bytes in a fixed 64 KiB array and decodes little-endian values from it
 * through one shared position. consumeData writes at readPos and advances it, and the read methods
 * read from readPos and advance it. mark stores the position in markPos and rewinds to 0, so bytes
 * written so far can be read from their start; reset zeroes both positions. Nothing checks bounds,
 * so going past 65536 bytes throws ArrayIndexOutOfBoundsException.
 */
package com.pelvaro.client.module.winstation;

import com.pelvaro.client.module.InputChannel;
import com.pelvaro.client.module.DataConsumer;

import java.io.IOException;

public class InputBuffer implements InputChannel, DataConsumer {

    private byte[] buffer;
    private int readPos;
    private int markPos;

    private static final int BUFFER_SIZE = 64 * 1024;
    
    public InputBuffer() {
        markPos = 0;
        buffer = new byte[BUFFER_SIZE];
        readPos = 0;
    }

    public byte readByte() throws IOException {
        return buffer[readPos++];
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
        System.arraycopy(buffer, readPos, b, off, len);
        readPos += len;
    }

    public int readUnsignedByte() throws IOException {
        return (buffer[readPos++] & 0xff);
    }

    public int readShort() throws IOException {
        int val = ((buffer[readPos] & 0xff) | ((buffer[readPos + 1] & 0xff) << 8));
        readPos += 2;
        // Bit 15 indicated signed
        if ((val & 0x8000) != 0) {
            // Sign-extends 16 bits: bytes FE FF give 0xFFFE, which is returned as -2.
            val |= 0xffff0000;
        }
        return val;
    }

    public int readUnsignedShort() throws IOException {
        int val = (buffer[readPos] & 0xff) | ((buffer[readPos + 1] & 0xff) << 8);
        readPos += 2;
        return val;
    }

    public int readChar() throws IOException {
        int val = (buffer[readPos] & 0xff) | ((buffer[readPos + 1] & 0xff) << 8) | ((buffer[readPos + 2] & 0xff) << 16);
        readPos += 3;
        // Bit 23 indicates signed
        if ((val & 0x800000) != 0) {
            // Sign-extends 24 bits: FF FF FF gives -1, and 00 00 80 gives -8388608.
            val |= 0xff000000;
        }
        return val;
    }

    public int readUnsignedInt() throws IOException {
        // Builds a value from three bytes, low byte first, with no sign extension; 01 00 80 gives
        // 0x800001.
        int val = (buffer[readPos] & 0xff) | ((buffer[readPos + 1] & 0xff) << 8) | ((buffer[readPos + 2] & 0xff) << 16);
        readPos += 3;
        return val;
    }

    public int readInt() throws IOException {
        // The top byte is not masked, so its sign carries into the result and gives a signed
        // 32-bit value.
        int val = (buffer[readPos] & 0xff) | ((buffer[readPos + 1] & 0xff) << 8) | ((buffer[readPos + 2] & 0xff) << 16) | (buffer[readPos + 3] << 24);
        readPos += 4;
        return val;
    }

    public void skipBytes(int n) throws IOException {
        readPos += n;
    }

    public String readString(int encodeType, int length) throws IOException {
        String result= null;
        if (encodeType == 1) {
            // little endian 16-bit characters
            StringBuffer drop = new StringBuffer();
            // length counts characters, so 2 * length bytes are read, each pair low byte first.
            for (int i = 0; i < length * 2; i += 2) {
                drop.append((char) ((buffer[readPos+i] & 0xff) + ((buffer[readPos+i + 1] & 0xff) << 8)));
            }
            result= new String(drop);
        } else {
            // Other encodings take length bytes, decoded with the platform default charset.
            result= new String(buffer, readPos, length);
        }
        // Advances by the bytes used: 2 * length for 16-bit characters, length otherwise.
        readPos+= length*(encodeType==1? 2: 1);
        return result;
    }

    public void consumeData(byte[] b, int off, int len) {
        // Writes at the shared position, so the bytes land after any bytes already read.
        System.arraycopy(b, off, buffer, readPos, len);
        readPos += len;
    }

    public void mark() {
        markPos = readPos;
        readPos = 0;
    }
    
    public void reset() {
        markPos = 0;
        readPos = 0;
    }

}
