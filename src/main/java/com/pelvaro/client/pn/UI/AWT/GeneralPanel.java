package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.icaprofile.IcaProfileWriter;
import com.pelvaro.client.Ui.settings.GeneralSettingsPanel;
import com.pelvaro.client.Ui.settings.widgets.LabeledComponent;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.StringUtils;

import java.awt.TextField;

/** The farm browser's General settings page: the built general page plus the client serial number. */
public class GeneralPanel extends GeneralSettingsPanel
{
    private TextField serialNumberField;
    private IcaProfileWriter profile;

    public GeneralPanel(IcaProfileWriter p)
    {
        super(p);
        profile = p;
        serialNumberField = new TextField(profile.getStringWithDefault("client", "WFClient", "ClientSN", ""));
        add(new LabeledComponent(serialNumberField, LocaleManager.pnStrings.getString("SP_SN")));
    }

    boolean isInputValid()
    {
        return StringUtils.isValidClientId(serialNumberField.getText());
    }

    void saveGeneral()
    {
        save();
        profile.setStringInSection("client", "WFClient", "ClientSN", serialNumberField.getText(), true);
    }
}
