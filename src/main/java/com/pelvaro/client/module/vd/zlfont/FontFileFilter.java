package com.pelvaro.client.module.vd.zlfont;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the font files of the disk cache (".jfn").
 */
class FontFileFilter implements FilenameFilter {
    public boolean accept(File dir, String name) {
        return name.endsWith(".jfn");
    }
}
