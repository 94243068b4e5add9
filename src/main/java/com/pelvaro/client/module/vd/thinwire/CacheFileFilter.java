package com.pelvaro.client.module.vd.thinwire;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the names shaped like a cache entry file: a 16-character base name, a dot, the type
 * letter and two base-32 digits. CacheFile checks the rest of the name and the contents.
 */
class CacheFileFilter implements FilenameFilter {
    public boolean accept(File dir, String name) {
        return name.length() == 20 && name.charAt(16) == '.';
    }
}
