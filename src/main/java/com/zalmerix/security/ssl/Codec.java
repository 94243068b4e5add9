package com.zalmerix.security.ssl;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the big-endian integers and length-prefixed vectors of the SSL/TLS messages.
 */
public class Codec {

    private Codec() {
    }

    public static int readUint8(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0)
            throw new EOFException();
        return b;
    }

    public static int readUint16(InputStream in) throws IOException {
        return readUint8(in) << 8 | readUint8(in);
    }

    public static int readUint24(InputStream in) throws IOException {
        return readUint8(in) << 16 | readUint16(in);
    }

    /** Fills the whole array from the stream. */
    public static void readFully(byte[] data, InputStream in) throws IOException {
        for (int done = 0, n; done < data.length; done += n)
            if ((n = in.read(data, done, data.length - done)) < 0)
                throw new EOFException();
    }

    public static byte[] readVector16(InputStream in) throws IOException {
        byte[] data = new byte[readUint16(in)];
        readFully(data, in);
        return data;
    }

    public static byte[] readVector24(InputStream in) throws IOException {
        byte[] data = new byte[readUint24(in)];
        readFully(data, in);
        return data;
    }

    public static byte[] encodeUint16(int value) {
        return new byte[] { (byte) (value >> 8), (byte) value };
    }

    public static byte[] encodeUint24(int value) {
        return new byte[] { (byte) (value >> 16), (byte) (value >> 8), (byte) value };
    }

    public static void writeUint16(int value, OutputStream out) throws IOException {
        out.write(encodeUint16(value));
    }

    public static void writeVector8(byte[] data, OutputStream out) throws IOException {
        out.write(data.length);
        out.write(data);
    }

    public static void writeVector16(byte[] data, OutputStream out) throws IOException {
        writeUint16(data.length, out);
        out.write(data);
    }

    public static void writeVector24(byte[] data, OutputStream out) throws IOException {
        out.write(encodeUint24(data.length));
        out.write(data);
    }
}
