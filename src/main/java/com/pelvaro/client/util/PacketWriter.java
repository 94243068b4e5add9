package com.pelvaro.client.util;

import java.io.ByteArrayOutputStream;

/**
 * Reads and writes the little-endian values of the wire protocol: low byte first, in byte arrays
 * at a given offset and in byte streams. The array writers return the offset after the value.
 */
public final class PacketWriter {

    private PacketWriter() {
    }

    public static int readByte(byte[] data, int offset) {
        return data[offset] & 0xff;
    }

    public static short readShort(byte[] data, int offset) {
        return (short) readUnsignedShort(data, offset);
    }

    public static short readInt16(byte[] data, int offset) {
        return readShort(data, offset);
    }

    public static int readUnsignedShort(byte[] data, int offset) {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8;
    }

    public static int readUInt16(byte[] data, int offset) {
        return readUnsignedShort(data, offset);
    }

    public static int readInt(byte[] data, int offset) {
        return readUnsignedShort(data, offset) | readUnsignedShort(data, offset + 2) << 16;
    }

    public static int readInt32(byte[] data, int offset) {
        return readInt(data, offset);
    }

    public static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
    }

    /** The 16-bit length that follows a message's type byte. */
    public static void writeLength(ByteArrayOutputStream out, int length) {
        writeShort(out, length);
    }

    public static void writeInt(ByteArrayOutputStream out, int value) {
        writeShort(out, value);
        writeShort(out, value >> 16);
    }

    public static int writeShort(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
        return offset + 2;
    }

    public static int writeInt16(byte[] data, int offset, int value) {
        return writeShort(data, offset, value);
    }

    public static void putShort(byte[] data, int offset, int value) {
        writeShort(data, offset, value);
    }

    public static void write(byte[] data, int offset, int value) {
        writeShort(data, offset, value);
    }

    public static int writeVarInt(byte[] data, int offset, int value) {
        return writeShort(data, offset, value);
    }

    public static int writeInt(byte[] data, int offset, int value) {
        writeShort(data, offset, value);
        return writeShort(data, offset + 2, value >> 16);
    }

    public static int writeInt32(byte[] data, int offset, int value) {
        return writeInt(data, offset, value);
    }
}
