package com.zalmerix.crl.der;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * This is an extension of ByteArrayInputStream which allows peeking at the
 * next byte and clones of streams.
 */
class DerInputStream extends ByteArrayInputStream implements Cloneable {

    /**
     * Creates a DerInputStream from the passed in byte array
     *
     * @param buf Byte array to read from
     */
    public DerInputStream(byte[] buf) {
        super(buf);
    }

    /**
     * Creates a DerInputStream from the passed in byte array
     *
     * @param buf Byte array to read from
     * @param pos Location in byte array to read from
     * @param len length of data to read
     */
    public DerInputStream(byte[] buf, int pos, int len) {
        // Sets pos to the given offset and count to an absolute end index, capped at buf.length.
        // readByte and equals compare against that end index.
        super(buf, pos, len);
    }

    /**
     * Copies an Input Stream. All data members, including positions are
     * copied into the new DerInputStream
     *
     * @return A DerInputStream that is a copy of current
     */
    DerInputStream copy() {
        try {
            // The clone shares the same buf array, and only pos, mark and count are independent.
            DerInputStream tempStream = (DerInputStream) clone();

            // Marks the current position so reset() on the copy returns here. ByteArrayInputStream
            // ignores the read limit.
            tempStream.mark(buf.length);

            return tempStream;
        } catch (CloneNotSupportedException e) {
            // Not reached, since the class implements Cloneable.
            throw new IllegalArgumentException(e.toString());
        }
    }

    /**
     * Returns the next byte in the Input Stream, without advancing the
     * stream pointer
     *
     * @return An int representing the next byte in the stream
     * @exception IOException if there is no data to be read
     */
    int readByte() throws IOException {
        if (pos > count - 1) throw new IOException();

        // The byte is signed, so 0x80-0xFF come back negative, unlike read().
        return (int) buf[pos];
    }

    /**
     * Compares current DerInputStream from remaining data in the byte Array
     *
     * @param o Object to compare to
     * @return true if byte array contents are equal
     */
    public boolean equals(Object o) {
        if (!(o instanceof DerInputStream))
            return false;

        DerInputStream inStream = (DerInputStream) o;

        // Only the unread bytes are compared, so streams at different positions or over different
        // arrays can be equal.
        if (inStream.available() != this.available())
            return false;

        for (int count = 0; count < this.available(); count++) {
            if (buf[pos + count] != inStream.buf[inStream.pos + count])
                return false;
        }

        return true;
    }

    /**
     * Skip over n bytes in the Input Stream
     *
     * @param n An integer representing number of entries to skip
     */
    void skipBytes(int n) throws IOException  {
        // ByteArrayInputStream.skip stops at the end of the data. The count actually skipped is
        // discarded, so overshooting raises no error.
        super.skip(n);
    }

}
