package com.pelvaro.client.Ui.j2settings;

import java.io.File;
import java.io.FilenameFilter;

import com.pelvaro.client.module.vd.thinwire.ThinwireFileInfo;

/**
 * Accepts only plain files, leaving out directories and anything ThinwireFileInfo reports as
 * hidden or system.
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
                ThinwireFileInfo file = new ThinwireFileInfo(dir, name);
                return !(file.isDirectory() || file.isHidden() || file.isSystem());
        }
}
