package com.pelvaro.client.module.vd.cdm;

import java.io.File;

class DirectoryCache
{
    DirectoryEntry[] entries;
    int count;
    int limit;
    File dir;

    // The file handler to which this belongs.
    private final CdmFileHandler pathResolver;

    DirectoryCache(
        final CdmFileHandler pathResolver,
        int count,
        int limit,
        DirectoryEntry[] entries,
        File dir)
    {
        this.pathResolver = pathResolver;
        this.count = count;
        this.limit = limit;
        this.entries = entries;
        this.dir = dir;
    }
}
