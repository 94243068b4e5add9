/*
 * Reads and writes a 16-byte header at the start of a random-access file as four big-endian ints:
 * a fixed marker, a zero field, and the first and last free indices. reset only changes the
 * in-memory fields, so writeHeader must follow to store them.
 */
package com.pelvaro.client.module.vd.thinwire;

import java.io.IOException;
import java.io.RandomAccessFile;

final class PersistentCacheFile implements HeaderStore
{
    //------------------------------------------------------------------------------
    // Field List
    //------------------------------------------------------------------------------
    int magic;

    int reserved;

    /**
     * -1 means no free entry. This is also the value before any header is read.
     */
    int firstFree = -1;

    int lastFree;

    private RandomAccessFile file;

    //------------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------------
    public PersistentCacheFile(RandomAccessFile data)
    {
        this.file = data;
    }

    //------------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------------
    void reset(int firstBlockIndex, int N)
    {
        // Both parameters are ignored.
        magic = 0x44494D53;
        reserved = 0;
        firstFree = -1;
        lastFree = -1;
    }

    void writeHeader() throws IOException
    {
        file.seek(0);
        // Constants are written rather than the magic and reserved fields, so values loaded by
        // readHeader are not written back.
        file.writeInt(0x44494D53);
        file.writeInt(0);
        file.writeInt(firstFree);
        file.writeInt(lastFree);
    }

    void readHeader() throws IOException
    {
        file.seek(0);
        magic = file.readInt();
        reserved = file.readInt();
        firstFree = file.readInt();
        lastFree = file.readInt();
    }
}
