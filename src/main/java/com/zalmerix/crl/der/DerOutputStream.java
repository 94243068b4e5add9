package com.zalmerix.crl.der;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * This class is a Class extending ByteArrayOutputStream that provides
 * extensions for Constructing DER tags
 *
 */

class DerOutputStream extends ByteArrayOutputStream {
    /**
     * Write Tagged data to stream (data) tag, length and then data
     *
     * @param tag Tag to be written
     * @param data Data to be written
     */
    public void writeTagged(byte tag, byte[] data) throws IOException {

        write(tag);

        writeLengthBytes(data.length);

        write(data);
    }

    /**
     * Write an integer to stream. Sign and length will be handled via
     * BigInteger
     *
     * @param i Integer to be written
     */
    public void writeInteger(BigInteger i) throws IOException {
        byte[] data = i.toByteArray();

        writeLengthBytes(data.length);

        write(data);
    }

    /**
     * Write an length to stream.
     *
     * @param length length to write
     */
    public void writeLength(int length) throws IOException {

        writeLengthBytes(length);
    }

    /**
     * Write a Identifier byte with tag
     *
     * @param type Tag will be applied
     * @param constructed boolean indicated if this is a constructed type
     * @param tag Identifier to be written application, or context specific
     */
    public void writeTag(final byte type, final boolean constructed,
                  final byte tag) throws IOException {

        byte byteToWrite = (byte) (type | tag);

        if(constructed)
            byteToWrite |= 0x20;

        write(byteToWrite);
    }

    private void writeLengthBytes(int length) throws IOException {

        if (length < 0) {
            throw new IOException("Negative length not acceptable");
        }

        // Length

        byte[] lengthBytes = new byte[4];
        int numBytes = 0;

        for (int remaining = length; remaining != 0; remaining >>>= 8) {
            lengthBytes[numBytes++] = (byte) (remaining & 0xff);
        }

        if (length < 0x80) {
            write(lengthBytes[0]);
        } else {
            write(0x80 | numBytes);
            for (int count = numBytes - 1; count >= 0; count--)
            {
                write(lengthBytes[count]);
            }
        }
    }

}
