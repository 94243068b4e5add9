/*
 * Picks the combo box implementation for the running platform: a MenuButtonChoice where
 * PlatformInfo reports Linux or HP-UX, otherwise a ChoiceField.
 */
package com.pelvaro.client.Ui.settings.widgets;

import com.pelvaro.client.PlatformInfo;

public class ChoiceFactory
{
    private ChoiceFactory()
    {
    }


    public static ComboBox createItemSelector()
    {
        ComboBox cb;
        
        if (PlatformInfo.isLinuxOrHpUx())
        {
            cb = new MenuButtonChoice();
        }
        else
        {
            cb = new ChoiceField();
        }
        
        return cb;
    }

}
