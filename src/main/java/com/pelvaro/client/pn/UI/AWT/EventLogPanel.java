/*
 * Edits the client's event-log options, stored in an IcaProfileWriter under section "WFClient" of
 * the "user" scope. buildControls reads each value once at construction and substitutes a default
 * when one is missing. The panel shows two titled groups: one for the log file name with an
 * overwrite or append choice, and one with a checkbox for each event category. Nothing is written
 * back until saveSettings is called, which stores the current control states as strings.
 */
package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.icaprofile.IcaProfileWriter;
import com.pelvaro.client.ConfigurableItem;

import com.pelvaro.client.pn.UI.AWT.customwidgets.ComponentPadding;
import com.pelvaro.client.pn.UI.AWT.customwidgets.LayoutConstants;
import com.pelvaro.client.pn.UI.AWT.customwidgets.LayoutWrapper;
import com.pelvaro.client.pn.UI.AWT.customwidgets.TitledPanel;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.widgets.StackLayout;
import com.pelvaro.client.widgets.Anchor;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;

public class EventLogPanel extends Panel
    implements ConfigurableItem
{

    TextField logFileField;
    CheckboxGroup appendGroup;
    Checkbox overwriteBox;
    Checkbox appendBox;
    Checkbox connectBox;
    Checkbox errorsBox;
    Checkbox transmitBox;
    Checkbox receiveBox;
    Checkbox keyboardBox;
    IcaProfileWriter settings;

    public EventLogPanel(IcaProfileWriter p)
    {
        settings = p;
        buildControls();
    }

    private void buildControls()
    {
        // The file name defaults to "wfclient.log" when LogFile is not set.
        logFileField = new TextField(settings.getStringWithDefault("user", "WFClient", "LogFile", "wfclient.log"));
        // The overwrite and append boxes share one CheckboxGroup, so exactly one is selected;
        // overwrite starts selected when LogAppend is false or missing.
        boolean logAppend = settings.getBooleanInSection("user", "WFClient", "LogAppend", false);
        appendGroup = new CheckboxGroup();
        overwriteBox = new Checkbox(LocaleManager.pnStrings.getString("SP_OVERWRITE"), !logAppend, appendGroup);
        appendBox = new Checkbox(LocaleManager.pnStrings.getString("SP_APPEND"), logAppend, appendGroup);
        // Connection and error logging default to on; transmit, receive and keyboard logging
        // default to off.
        connectBox = new Checkbox(LocaleManager.pnStrings.getString("SP_CONNS"), settings.getBooleanInSection("user", "WFClient", "LogConnect", true));
        errorsBox = new Checkbox(LocaleManager.pnStrings.getString("SP_ERRS"), settings.getBooleanInSection("user", "WFClient", "LogErrors", true));
        transmitBox = new Checkbox(LocaleManager.pnStrings.getString("SP_TX"), settings.getBooleanInSection("user", "WFClient", "LogTransmit", false));
        receiveBox = new Checkbox(LocaleManager.pnStrings.getString("SP_RX"), settings.getBooleanInSection("user", "WFClient", "LogReceive", false));
        keyboardBox = new Checkbox(LocaleManager.pnStrings.getString("SP_KEYBD"), settings.getBooleanInSection("user", "WFClient", "LogKeyboard", false));
        setLayout(new StackLayout(Anchor.FILL, Anchor.TOP));
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints cons = new GridBagConstraints();
        Container panel = new Panel(layout);
        LayoutWrapper wrapper = new TitledPanel(panel, LocaleManager.pnStrings.getString("SP_FILE"));
        wrapper.setPadding(new ComponentPadding(null, LayoutConstants.IN, 0, 0, 0, 0, 0));
        // In GridBagConstraints, fill 0 is NONE. The label takes one cell at normal weight and the
        // field fills the rest of the row. GridBagLayout.setConstraints copies the constraints, so
        // changing cons afterwards does not affect components already set, and setting constraints
        // after add still takes effect at layout.
        cons.fill = 0;
        cons.gridwidth = 1;
        cons.weightx = 1.0D;
        Label logFileLabel = new Label(LocaleManager.pnStrings.getString("SP_NAME"), 0);
        panel.add(logFileLabel);
        layout.setConstraints(logFileLabel, cons);
        cons.fill = 2;
        cons.gridwidth = 0;
        // A weight of 20 against the label's 1 gives nearly all extra row width to the file name
        // field.
        cons.weightx = 20D;
        panel.add(logFileField);
        layout.setConstraints(logFileField, cons);
        // anchor 17 is WEST. With gridwidth still at REMAINDER, each radio button sits on its own
        // left-aligned row.
        cons.anchor = 17;
        cons.weightx = 1.0D;
        cons.fill = 0;
        panel.add(overwriteBox);
        layout.setConstraints(overwriteBox, cons);
        panel.add(appendBox);
        layout.setConstraints(appendBox, cons);
        add(wrapper);
        Container logBox = new Panel(new StackLayout(Anchor.LEFT, Anchor.TOP));
        wrapper = new TitledPanel(logBox, LocaleManager.pnStrings.getString("SP_LOG"));
        wrapper.setPadding(new ComponentPadding(null, LayoutConstants.IN, 0, 0, 0, 0, 0));
        logBox.add(connectBox);
        logBox.add(errorsBox);
        logBox.add(transmitBox);
        logBox.add(receiveBox);
        logBox.add(keyboardBox);
        add(wrapper);
    }

    /**
     * Adds 10 pixels of space on every side of the panel.
     */
    public Insets getInsets()
    {
        return new Insets(10, 10, 10, 10);
    }

    void saveSettings()
    {
        // Only appendBox is stored, so choosing overwrite saves LogAppend as "no". Each checkbox
        // maps to "yes" or "no".
        settings.setStringInSection("user", "WFClient", "LogFile", logFileField.getText(), true);
        settings.setStringInSection("user", "WFClient", "LogAppend", appendBox.getState() ? "yes" : "no", true);
        settings.setStringInSection("user", "WFClient", "LogConnect", connectBox.getState() ? "yes" : "no", true);
        settings.setStringInSection("user", "WFClient", "LogErrors", errorsBox.getState() ? "yes" : "no", true);
        settings.setStringInSection("user", "WFClient", "LogTransmit", transmitBox.getState() ? "yes" : "no", true);
        settings.setStringInSection("user", "WFClient", "LogReceive", receiveBox.getState() ? "yes" : "no", true);
        settings.setStringInSection("user", "WFClient", "LogKeyboard", keyboardBox.getState() ? "yes" : "no", true);
    }
}
