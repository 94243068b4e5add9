/*
 * Static helpers that size, write and read strings either as two-byte little-endian code units or
 * as one byte per char. Writes add no terminator, and reads stop at a zero terminator or the array
 * end.
 */
package com.pelvaro.client.util;

public class UnicodeStrings {
    public static final int byteLength(String string, int terminators) {
        return 2 * (string.length() + terminators);
    }

    public static final int charLength(String string, int terminators) {
        return string.length() + terminators;
    }

    public static final void writeUnicode(byte[] data, int pos, String string) {
        int length = string.length();
        for (int i = 0; i < length; i++) {
            char c = string.charAt(i);
            // Low byte first, so 'A' (0x0041) is written as 0x41 then 0x00.
            data[pos++] = (byte) c;
            data[pos++] = (byte) (c >>> 8);
        }
    }
    
    public static final void writeAscii(byte[] data, int pos, String string) {
        int length = string.length();
        for (int i = 0; i < length; i++) {
            char c = string.charAt(i);
            // Keeps only the low eight bits, so chars above 0xFF lose their high byte.
            data[pos++] = (byte) c;
        }
    }

    public static String readUnicode(byte[] data, int pos) {
        StringBuffer b = new StringBuffer();
        // Stops at a zero pair or when fewer than two bytes remain, so an odd trailing byte is
        // ignored.
        while((pos < data.length - 1) && !(data[pos] == 0 && data[pos + 1] == 0)) {
            b.append((char) ((data[pos] & 0xff) | ((data[pos + 1] & 0xff) << 8)));
            pos += 2;
        }
        return b.toString();
    }
    
    public static String readAscii(byte[] data, int pos) {
        StringBuffer b = new StringBuffer();
        while((pos < data.length) && (data[pos] != 0)) {
            b.append((char)(data[pos++] & 0xff));
        }
        return b.toString();
    }

}
