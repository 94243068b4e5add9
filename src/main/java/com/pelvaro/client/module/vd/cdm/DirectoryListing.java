package com.pelvaro.client.module.vd.cdm;

import java.io.File;

/**
 * The entries of a find that did not fit in one reply, kept under a search handle until the
 * server has asked for the rest.
 */
class DirectoryListing
{
    DirEntry[] entries;
    int nextIndex;
    int entryCount;
    File dir;

    // The file handler to which this belongs.
    private final CdmFileDriver pathResolver;

    DirectoryListing(
        final CdmFileDriver pathResolver,
        int nextIndex,
        int entryCount,
        DirEntry[] entries,
        File dir)
    {
        this.pathResolver = pathResolver;
        this.nextIndex = nextIndex;
        this.entryCount = entryCount;
        this.entries = entries;
        this.dir = dir;
    }
}
