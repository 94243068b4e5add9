package com.pelvaro.client.util;

/**
 * Helpers for writing strings into byte buffers and reading them back.
 */
public class UnicodeStrings
{
    /**
     * Two bytes per UTF-16 char; plusChars reserves space for extra chars such as a terminator.
     */
    public final static int unicodeByteLength(String str, int plusChars)
    {
        return (str.length() + plusChars) * 2;
    }

    public final static int asciiLength(String str, int plusChars)
    {
        return (str.length() + plusChars);
    }

    public final static void writeUnicode(byte[] destBuffer, int dstOff, String source)
    {
        writeUnicodeChars(destBuffer, dstOff, source, source.length());
    }

    /**
     * Writes little-endian UTF-16 with no terminator. At most nChars chars are written; the caller
     * must size the buffer, e.g. with unicodeByteLength.
     */
    public final static void writeUnicodeChars(byte[] destBuffer, int dstOff, String source, int nChars)
    {
        int min = Math.min(source.length(), nChars);
        for (int i = 0; i < min; i++)
        {
            char ch = source.charAt(i);
            destBuffer[dstOff++] = (byte)ch;
            destBuffer[dstOff++] = (byte)(ch >>> 8);
        }
    }

    /**
     * Keeps only the low 8 bits of each char, so non-ASCII characters are altered.
     */
    public final static void writeAscii(byte[] destBuffer, int dstOff, String source)
    {
        for (int i = 0, length = source.length(); i < length; i++, dstOff++)
        {
            destBuffer[dstOff] = (byte)source.charAt(i);
        }
    }

    /**
     * Reads a Unicode string from a byte array into a java.lang.String.
     * It stops when it gets to the double-null terminator in the array, if
     * not before.<P>
     *
     * String values are assumed to be zero terminated.<BR>
     * Non-zero-terminated strings should be chopped to the desired length.
     */
    public static String readUnicode(byte[] buffer, int off)
    {
        StringBuffer buf = new StringBuffer();
        int index = off;
        // Stops at an aligned 0x0000 pair or at the buffer end; a trailing odd byte is ignored.
        while (index < buffer.length - 1 && (buffer[index] != 0 || buffer[index + 1] != 0))
        {
            char ch = (char)((buffer[index] & 0xff) | ((buffer[index + 1] & 0xff) << 8));
            buf.append(ch);
            index += 2;
        }
        return buf.toString();
    }

    /**
     * Reads an ASCII string from a byte array into a java.lang.String.
     * It stops when it gets to a zero byte in the array, if
     * not before.<P>
     *
     * String values are assumed to be zero terminated.<BR>
     * Non-zero-terminated strings should be chopped to the desired length.
     */
    public static String readAscii(byte[] buffer, int off)
    {
        StringBuffer buf = new StringBuffer();
        int index = off;
        // Each byte is read as 0-255 and maps straight to a char.
        while (index < buffer.length && buffer[index] != 0) {
            char ch = (char)((buffer[index++] & 0xff));
            buf.append(ch);
        }
        return buf.toString();
    }

}
