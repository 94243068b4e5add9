/*
 * Rewrites the owner's size label from the localized SP_M_BYTES pattern each time its cache size
 * slider changes.
 */
package com.pelvaro.client.Ui.j2settings;

import java.text.MessageFormat;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ByteCountListener implements ChangeListener
{
   private final CacheSettingsPanel owner;

   ByteCountListener(CacheSettingsPanel owner)
   {
      this.owner = owner;
   }

   public void stateChanged(ChangeEvent event)
   {
      Object [] args = new Object[1];
      // Joining with an empty string hands MessageFormat text, so the digits appear without locale
      // number grouping.
      args[0] = "" + CacheSettingsPanel.getCacheSizeSlider(owner).getValue();
      CacheSettingsPanel.getSizeLabel(owner).setText(MessageFormat.format(CacheSettingsPanel.getBundle().getString("SP_M_BYTES"), args));
   }
}
