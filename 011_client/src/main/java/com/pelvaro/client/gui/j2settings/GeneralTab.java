/*
 * Edits the client name, whether the local host name is used in its place, and the keyboard layout
 * and type. The combos show localized names, and localizeNames fills two tables that map each
 * shown name back to its raw code, so saveValues stores codes rather than translations. The fields
 * useHostname, savedClientName and hostname are shared by loadValues, itemStateChanged and
 * saveValues. Ticking the box stores the typed name aside and shows the host name, and unticking
 * restores the stored name. getErrorKey reports an error while the name field is empty.
 */
package com.pelvaro.client.gui.j2settings;

import com.pelvaro.client.ClientStrings;
import com.pelvaro.client.icaprofile.IcaProfile;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

class GeneralTab extends SettingsPanel implements ItemListener
{
    private JTextField clientNameField;
    private JCheckBox  useHostnameCheck;
    private JComboBox  layoutCombo;
    private JComboBox  typeCombo;
    /**
     * Tracks the checkbox, and saveValues uses it to decide whether ClientName is written.
     */
    private boolean    useHostname;
    /**
     * Holds the typed name while the host name is displayed.
     */
    private String     savedClientName;
    private String     hostname;
    /**
     * Maps each displayed name to its raw code; filled by localizeNames.
     */
    private Hashtable  typeCodes;
    private Hashtable  layoutCodes;

    GeneralTab(IcaProfile profile, String profileName)
    {
		super(profile, profileName);
    }
    
    protected void buildUi()
    {
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(25, 25, 25, 25));

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.weightx = 1;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridwidth = GridBagConstraints.REMAINDER;

        useHostnameCheck = new JCheckBox(MessageDialogs.getFormattedString(messages, "SP_USE_HOSTNAME"));
        useHostnameCheck.addItemListener(this);
        MessageDialogs.setButtonMnemonic(useHostnameCheck, "SP_USE_HOSTNAME.m");
        clientNameField = new JTextField();
        LabeledComponent clientPanel = new LabeledComponent(clientNameField, MessageDialogs.getFormattedString(messages, "SP_CLIENT_NAME"));
        MessageDialogs.setComponentMnemonic(clientPanel, "SP_CLIENT_NAME.m");
        add(clientPanel, constraints);
        constraints.insets.top = 4;
        add(useHostnameCheck, constraints);

        String[] layoutNames = ClientStrings.getLayoutNames();
        layoutCodes = new Hashtable();
        layoutNames = localizeNames(layoutNames, layoutCodes);
        layoutCombo = new JComboBox(layoutNames);
        constraints.insets.top = 20;
        LabeledComponent layoutPanel = new LabeledComponent(layoutCombo, MessageDialogs.getFormattedString(messages, "SP_KEYBD_LAYOUT"));
        MessageDialogs.setComponentMnemonic(layoutPanel, "SP_KEYBD_LAYOUT.m");
        add(layoutPanel, constraints);

        String[] typeNames = ClientStrings.getKeyboardTypeNames();
        typeCodes = new Hashtable();
        typeNames = localizeNames(typeNames, typeCodes);
        typeCombo = new JComboBox(typeNames);
        LabeledComponent typePanel = new LabeledComponent(typeCombo, MessageDialogs.getFormattedString(messages, "SP_KEYBD_TYPE"));
        MessageDialogs.setComponentMnemonic(typePanel, "SP_KEYBD_TYPE.m");
        add(typePanel, constraints);

        constraints.weighty = 1;
        add(new JLabel(""), constraints);
    }

    protected void loadValues()
    {
        // Load values from profile.
        useHostname = profile.getBoolean("client", "WFClient", "UseHostname", true);
        savedClientName = profile.getString("client", "WFClient", "ClientName", "");

        // Display the values.
        hostname = ClientStrings.getClientHostName();
        // Without a host name the option is forced off and the checkbox is disabled, so the field
        // stays editable.
        if ( hostname == null )
            useHostname = false;
        String name = useHostname ? hostname : savedClientName;
        // The saved name is set first because setSelected below can fire itemStateChanged, which
        // on selection copies the field text into savedClientName. Setting it first keeps that
        // copy correct.
        clientNameField.setText(savedClientName);
        useHostnameCheck.setSelected(useHostname);
        useHostnameCheck.setEnabled(hostname != null);
        // The final text and enabled state are then set directly, whatever the listener did.
        clientNameField.setText(name);
        clientNameField.setEnabled(!useHostname);

        // Display the keyboard layout and type.
        String value = profile.getString("user", "WFClient", "KeyboardLayout",
		                         "(Server Default)");
		// When a stored code has no translation, localizeName returns null and the localized
		// default is selected instead.
		value = localizeName(value);
        layoutCombo.setSelectedItem(value != null ? value : localizeName("(Server Default)"));

        value = profile.getString("user", "WFClient", "KeyboardType",
		                  "(Default)");
		value = localizeName(value);
        typeCombo.setSelectedItem(value != null ? value : localizeName("(Default)"));
    }
    
    private String[] localizeNames(String[] names, Hashtable codes)
    {
        if ( names == null )
            return null;
            
        String translated[] = new String[names.length];
        for ( int i = 0; i < names.length; i++ )
        {
            // User profile entries are skipped, which leaves a null slot that is compacted away
            // below.
            if ( names[i].equalsIgnoreCase("(User Profile)") )
                continue;
            // Upper-casing with Locale.ENGLISH keeps the key independent of the default locale.
            // For example, "(Server Default)" becomes "KB_(SERVER_DEFAULT)".
            String key = "KB_" + names[i].toUpperCase(Locale.ENGLISH).replace(' ', '_');
            try {
                translated[i] = messages.getString(key);
            } 
            catch (MissingResourceException e) {
                translated[i] = names[i];
            }
            // Untranslated names map to themselves. If two codes translate to the same text, the
            // later code overwrites the earlier one.
            codes.put(translated[i], names[i]);
        }
        // Skipped entries leave empty slots, which are dropped here.
        int count = 0;
        for ( int i = 0; i < translated.length; i++ )
        {
            if ( translated[i] != null )
                translated[count++] = translated[i];
        }
        String result[] = new String[count];
        System.arraycopy(translated, 0, result, 0, count);
        // The result is sorted by displayed text, not by code order.
        Arrays.sort(result);
        return result;
    }
    
    private String localizeName(String value)
    {
    	if ( value == null )
    		return null;
    	
		try {
			String key = "KB_" + value.toUpperCase(Locale.ENGLISH).replace(' ', '_');
			return messages.getString(key);
		}
    	catch (MissingResourceException ex) {
    	    // Unlike localizeNames, a missing key here yields null rather than the raw value.
    	    System.out.println("Unsupported keyboard layout or type: " + value);
    		return null;
    	}
    }

    public void saveValues()
    {
		profile.setValue("client", "WFClient", "UseHostname",
                  useHostname ? "yes" : "no",
		          true);
        // While the host name is in use, the previously stored ClientName is left untouched.
        if ( ! useHostname )
		    profile.setValue("client", "WFClient", "ClientName", clientNameField.getText(), true);
        
        String layout = (String) layoutCombo.getSelectedItem();
        String type = (String) typeCombo.getSelectedItem();
        // The selected display names are turned back into raw codes through the maps filled in
        // buildUi.
        layout = (String)layoutCodes.get(layout);
        type = (String)typeCodes.get(type);
        
		profile.setValue("user", "WFClient", "KeyboardLayout", layout, true);
		profile.setValue("user", "WFClient", "KeyboardType", type, true);
    }

    // From ItemListener:
    public void itemStateChanged(ItemEvent ev)
    {
        if ( ev.getSource() == useHostnameCheck )
        {
            useHostname = (ev.getStateChange() == ItemEvent.SELECTED);
            if ( useHostname )
            {
                savedClientName = clientNameField.getText();
                clientNameField.setText(hostname);
            }
            else
                clientNameField.setText(savedClientName);
            clientNameField.setEnabled(! useHostname);
        }
    }

    public String getErrorKey()
    {
        // Only an exactly empty string counts, so whitespace passes. When the host name is used,
        // the field holds the host name.
        if ( "".equals(clientNameField.getText()) )
		{
			return "ERROR_CLIENT_NAME_UNSET";
		}
		return null;
    }

}
