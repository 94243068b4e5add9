/*
 * Holds one open file for the file handler: a RandomAccessFile opened read-write or read-only. It
 * also holds a long value from the handler's file system, which getSize fetches once and caches
 * until invalidateSize or close.
 */
package com.pelvaro.client.module.vd.cdm;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.SyncFailedException;

class OpenFile
{
    RandomAccessFile raf;
    final File file;
    final boolean writable;

    private long cachedSize;

    private boolean sizeValid;

    // The file handler to which this open file belongs.
    private final CdmFileHandler pathResolver;

    OpenFile(
        final CdmFileHandler pathResolver,
        File file,
        boolean writable)
    throws IOException
    {
        this.pathResolver = pathResolver;
        sizeValid = false;
        this.writable = writable;
        this.file = file;
        raf = new RandomAccessFile(file, writable ? "rw" : "r");
    }

    long getSize()
    {
        if (!sizeValid) {
            cachedSize = pathResolver.fileSystem.getDosTimestamp(file);
            sizeValid = true;
        }

        return cachedSize;
    }

    void invalidateSize()
    {
        sizeValid = false;
    }

    void close()
    throws IOException
    {
        try {
            // A failed sync is ignored so the file is still closed. The finally block clears raf
            // even if closing throws, so the object must not be used after close.
            try { raf.getFD().sync(); } catch (SyncFailedException x) {}
            raf.close();
        }
        finally {
            raf = null;
            sizeValid = false;
        }
    }
}
