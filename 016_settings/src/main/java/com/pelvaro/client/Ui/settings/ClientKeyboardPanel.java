/*
 * Builds a keyboard settings panel with a client name field, a use-hostname checkbox and choosers
 * for keyboard layout and keyboard type. Layout and type names come from ClientInfo and are shown
 * translated through KB_ resource keys, so each chooser keeps a Hashtable from the displayed name
 * back to the raw name, which save() then stores in the profile. The checkbox switches the name
 * field between the host name and the user's own entry, keeping that entry in savedClientName so
 * it can be restored. Values reach the profile only when save() is called.
 */
package com.pelvaro.client.Ui.settings;

import com.pelvaro.client.ClientConstants;
import com.pelvaro.client.ClientInfo;
import com.pelvaro.client.Resources;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.IniProfile;
import com.pelvaro.client.widgets.SpacedLayout;

import java.awt.TextField;

/**
 * Panel to configure the client's keyboard layout and type
 */
class ClientKeyboardPanel extends java.awt.Panel implements 
    java.awt.event.ItemListener, ClientConstants, StringComparer {

    private IcaProfile profile;
    private com.pelvaro.client.Ui.settings.widgets.ListChoice layoutChooser;
    private com.pelvaro.client.Ui.settings.widgets.ListChoice typeChooser;
    /**
     * The user's own client name: loaded from the profile, refreshed from the field whenever the
     * hostname box is ticked, and restored into the field when it is unticked.
     */
    private String savedClientName;
    private String hostname;
    private TextField clientNameField;
    private java.awt.Checkbox hostnameBox;
    private boolean useHostname;
    /**
     * Keys are the displayed, possibly translated names; values are the raw names from ClientInfo,
     * which save() writes to the profile.
     */
    private java.util.Hashtable layoutKeys;
    private java.util.Hashtable typeKeys; 

    private static java.util.ResourceBundle messages = null;

    /**
     * Create the panel and initialize the view state
     *
     * @param prof configuration profile to edit
     */
    ClientKeyboardPanel(IcaProfile prof) {
        if (messages == null) {
            messages = Resources.messages;
        }

        profile = prof;
        buildLayout();
    }

    public void addKeyListener(java.awt.event.KeyListener l) {
        clientNameField.addKeyListener(l);
        hostnameBox.addKeyListener(l);

        layoutChooser.attachKeyListener(l);
        typeChooser.attachKeyListener(l);
    }

    /**
     * Construct panel layout components
     */
    private void buildLayout() {

        setLayout(new SpacedLayout(5, 1));

        // Defaults to true when the profile has no UseHostname entry. It is forced to false below
        // when no host name is available, and the checkbox is then disabled so it cannot be turned
        // back on.
        useHostname = 
            ((IniProfile) profile).getBoolean("client", "WFClient", "UseHostname", true);

        savedClientName = 
            ((IniProfile) profile).getString("client", "WFClient", "ClientName", "");

        hostname = ClientInfo.getHostname();

        if (hostname == null) {
            useHostname = false;
        }

        String clientName = useHostname ? hostname : savedClientName;

        hostnameBox = new java.awt.Checkbox(messages.getString("SP_USE_HOSTNAME"), useHostname);
        hostnameBox.addItemListener(this);
        hostnameBox.setEnabled(hostname != null);

        clientNameField = new java.awt.TextField(clientName);
        clientNameField.setEnabled(!useHostname);
        add(new com.pelvaro.client.Ui.settings.widgets.LabeledField(clientNameField, messages.getString("SP_CLIENT_NAME")));
        add(hostnameBox);


        layoutChooser = com.pelvaro.client.Ui.settings.widgets.ListChoiceFactory.create();

        String[] choices = ClientInfo.getKeyboardLayouts();
        String kbLayout =
            ((IniProfile) profile).getString("user", "WFClient",
                               "KeyboardLayout",
                               "(Server Default)");

        layoutKeys = new java.util.Hashtable();
        choices = localizeNames(choices, layoutKeys);

        // The keys of layoutKeys are displayed names, so a stored raw name matches directly only
        // when it had no translation and is shown as itself; otherwise it is translated here. If
        // that fails, the translated "(Server Default)" is used, and if that key is also missing
        // kbLayout stays null and no entry is selected.
        if (!layoutKeys.containsKey(kbLayout)) {
            kbLayout = lookupLayoutName(kbLayout);
            if (kbLayout == null) {
                kbLayout = lookupLayoutName("(Server Default)");
            }
        }

        // Matching ignores case, and select runs for every match, so if several entries match, the
        // last one stays selected.
        for (int i = 0; i < choices.length; i++) {
            layoutChooser.addItem(choices[i]);
            if (choices[i].equalsIgnoreCase(kbLayout)) {
                layoutChooser.select(i);
            }
        }

        add(new com.pelvaro.client.Ui.settings.widgets.LabeledField(layoutChooser.getComponent(), messages.getString("SP_KEYBD_LAYOUT")));


        typeChooser = com.pelvaro.client.Ui.settings.widgets.ListChoiceFactory.create();

        choices = ClientInfo.getKeyboardTypes();
        String kbType =
            ((IniProfile) profile).getString("user", "WFClient",
                               "KeyboardType", "(Default)");

        typeKeys = new java.util.Hashtable();
        choices = localizeNames(choices, typeKeys);

        // The stored type always goes through lookupLayoutName, with no direct check against
        // typeKeys, so a type without a KB_ resource falls back to the translated "(Default)".
        kbType = lookupLayoutName(kbType);
        if (kbType == null) {
            kbType = lookupLayoutName("(Default)");
        }

        for (int i = 0; i < choices.length; i++) {
            typeChooser.addItem(choices[i]);
            if (choices[i].equalsIgnoreCase(kbType)) {
                typeChooser.select(i);
            }
        }

        add(new com.pelvaro.client.Ui.settings.widgets.LabeledField(typeChooser.getComponent(), messages.getString("SP_KEYBD_TYPE")));
    }

    /**
     * Translate unlocalized names into locale dependent names.
     *
     * @param orig Array of names
     * @param keys Keys for cross referencing names
     */
    private String[] localizeNames(String[] orig, java.util.Hashtable keys) {
        if (orig == null) {
            return null;
        }

        String[] localized = new String[orig.length];
        int count = 0;
        for (int i = 0; i < orig.length; i++) {
            String bu = orig[i];

            // Skipped entries are left out of the localized array and get no reverse-mapping entry.
            if (bu.equalsIgnoreCase("(User Profile)")) {
                continue;
            }

            // The resource key is KB_ plus the name upper-cased in the English locale with spaces
            // turned into underscores, e.g. "(Server Default)" becomes KB_(SERVER_DEFAULT). The
            // fixed locale keeps keys the same under locales with different case rules. When the
            // resource is missing, the raw name is shown instead.
            String key = "KB_" + orig[i].toUpperCase(java.util.Locale.ENGLISH).replace(' ', '_');
            try {
                localized[count] = messages.getString(key);
            } catch (java.util.MissingResourceException ex) {
                localized[count] = orig[i];
            }
            // If two raw names display the same way, the later one overwrites the earlier in keys,
            // while both stay in the array.
            keys.put(localized[count++], orig[i]);
        }
        // Trims the array to the entries actually kept, because skipped names leave unused slots
        // at the end.
        String[] kept = new String[count];
        System.arraycopy(localized, 0, kept, 0, count);
        localized = kept;

        // Sorts in locale order: Sorter receives this panel as comparer together with the
        // default-locale Collator, which compare2 uses.
        Sorter.sort(localized, this, java.text.Collator.getInstance());
        return localized;
    }

    /**
     * Translate unlocalized names into locale dependent names.
     *
     * @param orig Unlocalized name
     * @return Localized name
     */
    private String lookupLayoutName(String orig) {
        if (orig == null) {
            return null;
        }

        // Builds the same KB_ key as localizeNames, but when no resource exists it logs to
        // standard output and returns null instead of falling back to the raw name.
        String key = "KB_" + orig.toUpperCase(java.util.Locale.ENGLISH).replace(' ', '_');
        try {
            return messages.getString(key);
        } catch (java.util.MissingResourceException ex) {
            System.out.println("Unsupported keyboard layout or type: " + orig);
            return null;
        }
    }

    /**
     * Save panel values to associated profile
     */
    void save() {
        profile.setValue("client",
                           "WFClient",
                           "UseHostname",
                           useHostname ? "yes" : "no",
                           true);

        // The custom name is written only when hostname mode is off, so a previously saved name
        // stays in the profile while the host name is in use.
        if (!useHostname) {
            profile.setValue("client",
                               "WFClient",
                               "ClientName",
                               clientNameField.getText(),
                               true);
        }

        String kbLayout = layoutChooser.getSelectedItem();
        String kbType = typeChooser.getSelectedItem();
        // Maps the displayed names back to the raw ones; a name that is not in the table maps to
        // null.
        kbLayout = (String)layoutKeys.get(kbLayout);
        kbType = (String)typeKeys.get(kbType);

        profile.setValue("user",
                           "WFClient",
                           "KeyboardLayout",
                           kbLayout,
                           true);

        profile.setValue("user",
                           "WFClient",
                           "KeyboardType",
                           kbType,
                           true);
    }

    /**
     * Specify the spacing around the edges of the panel
     * @return edge margins 
     */
    public java.awt.Insets getInsets() {
        return new java.awt.Insets(8 + 2, 8 + 2, 8 + 2, 8 + 2);
    }


    /**
     * handle changes to the use hostname flag
     */
    public void itemStateChanged(java.awt.event.ItemEvent e) {
        if (e.getSource() == hostnameBox) {
            // A state change of 1 is ItemEvent.SELECTED, meaning the box was just ticked.
            useHostname = (e.getStateChange() == 1);
            if (useHostname) {
                // The user's text is captured before the host name overwrites it, so unticking
                // brings back what was typed.
                savedClientName = clientNameField.getText();
                clientNameField.setText(hostname);
            } else {
                clientNameField.setText(savedClientName);
            }
            clientNameField.setEnabled(!useHostname);
        } 
    }

    /**
     * Comparison callback for Sorter: arg is the Collator passed in localizeNames, and both
     * objects must be Strings.
     */
    public int compare2(Object o1, Object o2, Object arg) {
        return ((java.text.Collator)arg).compare((String)o1, (String)o2);
    }
}
