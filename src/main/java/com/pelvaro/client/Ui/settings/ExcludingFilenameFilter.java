package com.pelvaro.client.Ui.settings;

import com.pelvaro.client.module.vd.thinwire.CacheFile;

import java.io.File;
import java.io.FilenameFilter;

class ExcludingFilenameFilter implements FilenameFilter {
    private final PersistentCachePanel owner;

    ExcludingFilenameFilter(PersistentCachePanel panel) {
        owner = panel;
    }

    /**
     * Lists only cache data files: locked entries and names that are not sound cache entries are
     * left out. The owner panel is not used here.
     */
    public boolean accept(File dir, String name) {
        CacheFile f = new CacheFile(dir, name);
        return !(f.isLocked() || f.isInvalid() || f.isCorrupt());
    }
};
