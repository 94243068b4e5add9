/*
 * Rewrites the owner's minimum bitmap label from the localized SP_K_BYTES pattern each time its
 * minimum bitmap slider changes.
 */
package com.pelvaro.client.Ui.j2settings;

import java.text.MessageFormat;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class KiloByteCountListener implements ChangeListener
{
        private final CacheSettingsPanel owner;

        KiloByteCountListener(CacheSettingsPanel owner)
        {
                this.owner = owner;
        }

        public void stateChanged(ChangeEvent event)
        {
                Object [] args = new Object[1];
                // Joining with an empty string hands MessageFormat text, so the digits appear
                // without locale number grouping.
                args[0] = "" + CacheSettingsPanel.getMinBitmapSlider(owner).getValue();
                CacheSettingsPanel.getMinBitmapLabel(owner).setText(MessageFormat.format(CacheSettingsPanel.getBundle().getString("SP_K_BYTES"), args));
        }
}
