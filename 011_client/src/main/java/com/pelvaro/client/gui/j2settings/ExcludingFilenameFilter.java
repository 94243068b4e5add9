/*
 * A FilenameFilter that builds ThinwireFileInfo for each entry and accepts it only when that info
 * reports it as neither hidden, system nor temporary.
 */
package com.pelvaro.client.gui.j2settings;

import java.io.File;
import java.io.FilenameFilter;

import com.pelvaro.client.module.vd.thinwire.ThinwireFileInfo;

class ExcludingFilenameFilter implements FilenameFilter {

	private final BitmapCacheTab owner;

	ExcludingFilenameFilter(BitmapCacheTab owner) {
		this.owner = owner;
	}

	public boolean accept(File dir, String name) {
		ThinwireFileInfo thinwireFileInfo =
			new ThinwireFileInfo(dir, name);

		return !thinwireFileInfo.isHidden() &&
			!thinwireFileInfo.isSystem() &&
			!thinwireFileInfo.isTemporary();
	}
}
