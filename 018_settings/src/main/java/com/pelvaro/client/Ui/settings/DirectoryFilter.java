package com.pelvaro.client.Ui.settings;

import com.pelvaro.client.module.vd.thinwire.ResourceFile;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filters a directory listing, keeping only entries that ResourceFile does not mark as plain,
 * reserved or unmanaged.
 */
class DirectoryFilter implements FilenameFilter {
    private final CacheSettingsPanel parent;
    
    DirectoryFilter(CacheSettingsPanel parentObject) {
        parent = parentObject;
    }
    
    /** 
     * Implements FilenameFilter - examine incoming file to determine
     * if this is a candidate for the list of files or not.
     * @param dir the parent directory
     * @param filename the file to check
     * @return true if this file should be included in the list; false
     *     if it will be ignored.
     */
    public boolean accept(File dir, String filename) {
        boolean result;
        
        ResourceFile f = new ResourceFile(dir, filename);
        result = !(f.isPlainFile()
                   || f.isReserved()
                   || f.isUnmanaged());

        return result;
    }
}
