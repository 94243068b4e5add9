/*
 * Keeps a BitmapCacheTab value label in step with its bitmap size slider: on each change it
 * formats the slider's current value into the localized SP_K_BYTES message and sets the label.
 */
package com.pelvaro.client.gui.j2settings;

import java.text.MessageFormat;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class KiloBytesListener implements ChangeListener
{
	private final BitmapCacheTab volumeModel;

	KiloBytesListener(BitmapCacheTab volumeModel)
	{
		this.volumeModel = volumeModel;
	}

	public void stateChanged(ChangeEvent e) {
			Object [] args = {"" + BitmapCacheTab.getBitmapSizeSlider(volumeModel).getValue()};
			BitmapCacheTab.getBitmapValueLabel(volumeModel).setText(MessageFormat.format(SettingsPanel.messages.getString("SP_K_BYTES"), args));
	}

}
