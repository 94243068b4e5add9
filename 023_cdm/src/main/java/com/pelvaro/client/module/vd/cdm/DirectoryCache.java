/*
 * Bundles a directory, its FileEntry array and two integers, position and size, into one record
 * with no behaviour of its own.
 */
package com.pelvaro.client.module.vd.cdm;

import java.io.File;

/**
 * Storage class for directory cache entries.
 */
class DirectoryCache
{
    int position, size;
    FileEntry[] entries;
    File directory;

    public DirectoryCache(int position, int size,
                          FileEntry[] entries, File directory)
    {
        this.position = position;
        this.size = size;
        this.entries = entries;
        this.directory = directory;
    }
}
