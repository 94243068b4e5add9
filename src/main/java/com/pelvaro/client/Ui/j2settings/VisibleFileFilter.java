package com.pelvaro.client.Ui.j2settings;

import java.io.File;
import java.io.FilenameFilter;

import com.pelvaro.client.module.vd.thinwire.CacheFile;

/**
 * Accepts only the cache entry files that CacheFile reads as sound and unlocked; any other file
 * in the folder is left alone.
 */
class VisibleFileFilter implements FilenameFilter
{
        private final CacheSettingsPanel owner;

        VisibleFileFilter(CacheSettingsPanel owner)
        {
                this.owner = owner;
        }

        public boolean accept(File dir, String name)
        {
                CacheFile file = new CacheFile(dir, name);
                return !(file.isLocked() || file.isInvalid() || file.isCorrupt());
        }
}
