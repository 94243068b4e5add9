/*
 * On each change of a BitmapCacheTab's cache size slider, formats the slider value into the
 * localized SP_M_BYTES message and shows it in the tab's size value label.
 */
package com.pelvaro.client.gui.j2settings;

import java.text.MessageFormat;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class MegaBytesListener implements ChangeListener
{
	private final BitmapCacheTab volumeModel;

	MegaBytesListener(BitmapCacheTab volumeModel)
	{
		this.volumeModel = volumeModel;
	}

	public void stateChanged(ChangeEvent e) {
			Object [] args = {"" + BitmapCacheTab.getCacheSizeSlider(volumeModel).getValue()};
			BitmapCacheTab.getSizeValueLabel(volumeModel).setText(MessageFormat.format(SettingsPanel.messages.getString("SP_M_BYTES"), args));
	}

}
