/*
 * Holds an open RandomAccessFile for one client file, opened "rw" when writable and "r" otherwise,
 * with a lazily cached value taken from the owner's mapper getDosTimestamp.
 */
package com.pelvaro.client.module.vd.cdm;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.SyncFailedException;

// An open client file with a cached DOS timestamp.

class OpenFile {
    final File file;

    final boolean writable;

    private final CdmFileDriver owner;

    private long cachedLength;

    private boolean lengthCached;

    RandomAccessFile raf;

    OpenFile(CdmFileDriver filedriver, File file, boolean writable)
	throws IOException {
	owner = filedriver;
	lengthCached = false;
	this.writable = writable;
	this.file = file;
	raf = new RandomAccessFile(file, writable ? "rw" : "r");
    }

    long getLength() {
	if (!lengthCached) {
	    // Computed once and reused until invalidateLength or close clears the flag.
	    cachedLength = owner.mapper.getDosTimestamp(file);
	    lengthCached = true;
	}
	return cachedLength;
    }

    void invalidateLength() {
	lengthCached = false;
    }

    void close() throws IOException {
	try {
	    try {
		// Flushes written data to the device first; a failed sync is ignored.
		raf.getFD().sync();
	    } catch (SyncFailedException e) {
		// a failed sync does not prevent closing
	    }
	    raf.close();
	} finally {
	    // Runs even when close throws, so the object never keeps a closed handle.
	    raf = null;
	    lengthCached = false;
	}
    }
}
