package com.pelvaro.client.Ui.j2settings;

import com.pelvaro.client.icaprofile.IcaProfileWriter;

/**
 * Interface implemented by the panels of the settings dialog.
 */
interface SettingsPanel
{
   /**
    * Panels are reset, loaded from a profile, validated and applied through these methods.
    */
   void reset();

   void apply();

   /**
    * @param profile
    */
   void load(IcaProfileWriter profile);

   void save();

   String getTitle();

   String getHelpText();
}
