package com.pelvaro.client.Ui.settings;

import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.icaprofile.IcaProfileWriter;
import com.pelvaro.client.Ui.settings.widgets.ChoiceFactory;
import com.pelvaro.client.Ui.settings.widgets.ComboBox;
import com.pelvaro.client.Ui.settings.widgets.LabeledComponent;
import com.pelvaro.client.widgets.AlignedStackLayout;

import java.awt.Checkbox;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.text.Collator;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A class that displays general configuration settings.
 */
public class GeneralSettingsPanel
extends Panel
implements ItemListener, ConfigurableItem, TripleComparator
{
    private TextField clientNameField;
    private Checkbox useHostnameBox;
    private ComboBox layoutChoice, typeChoice;
    private boolean useHostname;
    private String savedClientName, hostname;
    private Hashtable typeKeys, layoutKeys;
    private IcaProfileWriter profile;
    private static ResourceBundle bundle = null;
    
    
    /**
     * Constructs the panel using the given profile.
     */
    protected GeneralSettingsPanel(IcaProfileWriter p)
    {
        // The bundle is static and set by the first instance, so later panels reuse it.
        if (bundle == null) bundle = LocaleManager.configStrings;
        profile = p;
        buildUi();
    }
    
    public void addKeyListener(KeyListener k)
    {
        clientNameField.addKeyListener(k);
        useHostnameBox.addKeyListener(k);
        layoutChoice.addKeyListener(k);
        typeChoice.addKeyListener(k);
    }


    private void buildUi()
    {
        // Stack the components vertically
        setLayout(new AlignedStackLayout(5, 1));
        
        // Determine if we are using device hostname as the client name
        useHostname = profile.getBooleanInSection("client", "WFClient", "UseHostname", true);

        // Read the user-set client name. It may be empty 
        savedClientName = profile.getStringWithDefault("client", "WFClient", "ClientName", "");
                
        // Determine the hostname
        hostname = StringUtils.getHostName();
        // Without a hostname the client name must come from the saved value, and the checkbox is
        // disabled to match.
        if (hostname == null) useHostname = false;
        
        // The text to display in the client name field
        String clientName = useHostname ? hostname : savedClientName;
        
        // Create the use hostname checkbox
        useHostnameBox = new Checkbox(bundle.getString("SP_USE_HOSTNAME"), 
                                      useHostname);
        useHostnameBox.addItemListener(this);
        useHostnameBox.setEnabled(hostname != null);
        
        // Create the client name field
        clientNameField = new TextField(clientName);
        clientNameField.setEnabled(!useHostname);
        
        add(new LabeledComponent(clientNameField, 
            bundle.getString("SP_CLIENT_NAME")));
        add(useHostnameBox);
        
        // Create the keyboard mapping layout choice
        layoutChoice = ChoiceFactory.createItemSelector();

        // Load the supported keyboard layouts
        String[] layouts = StringUtils.getKeyboardLayoutNames();
        
        // Read the profile default layout setting
        String layoutSet = profile.getStringWithDefault("user", "WFClient",
            "KeyboardLayout", "(Server Default)");
        
        // Populate the choice list
        layoutKeys = new Hashtable();
        // layoutKeys maps each displayed localized name back to its English profile value, which
        // save() depends on.
        String[] layoutNames = localizeNames(layouts, layoutKeys);
        String localizedLayout = localizeKey(layoutSet);
        if (localizedLayout == null)
            localizedLayout = localizeKey("(Server Default)");
        for (int i = 0; i < layoutNames.length; i++) {
            String layoutName = layoutNames[i];
            // Items are added in sorted order, so i is both the array index and the choice index
            // passed to select.
            layoutChoice.addItem(layoutName);
            if (layoutName.equalsIgnoreCase(localizedLayout)) 
                layoutChoice.select(i);
        }
        
        add(new LabeledComponent(layoutChoice.asComponent(),
                                 bundle.getString("SP_KEYBD_LAYOUT")));
        
        // Create the keyboard type choice
        typeChoice = ChoiceFactory.createItemSelector();

        // Load the supported keyboard types
        String[] types = StringUtils.getKeyboardTypeNames();
        
        // Read the profile default type setting
        String typeSet = profile.getStringWithDefault("user", "WFClient",
            "KeyboardType", "(Default)");
        
        // Populate the choice list
        typeKeys = new Hashtable();
        String[] typeNames = localizeNames(types, typeKeys);
        String localizedType = localizeKey(typeSet);
        // Same fallback as for layouts: an unknown type selects the "(Default)" entry.
        if (localizedType == null) localizedType = localizeKey("(Default)");
        for (int i = 0; i < typeNames.length; i++) {
            String typeName = typeNames[i];
            typeChoice.addItem(typeName);
            if (typeName.equalsIgnoreCase(localizedType)) 
                typeChoice.select(i);
        }
        
        add(new LabeledComponent(typeChoice.asComponent(), 
                                 bundle.getString("SP_KEYBD_TYPE")));
    }
    
    
    /**
     * Localizes an array of keyboard names and sorts them using the
     * current locale's collation rules.
     * 
     * @param names
     *      Array of locale-agnostic names written in English
     * @param keys
     *      The hash table passed into us which will be populated
     *      with <localized name, original name> mappings.
     *      
     * @return
     *      The localized names sorted into alphabetical order
     *      using the current locale's rules.
     */
    private String[] localizeNames(String[] names, Hashtable keys)
    {
        if (names == null) return null;
        String[] results = new String[names.length];
        int count = 0;
        
        for (int i = 0; i < names.length; i++) {
            // Skip the user profile entry
            if (!names[i].equalsIgnoreCase("(User Profile)")) {          
                String key = "KB_" + names[i].toUpperCase(Locale.ENGLISH).replace(' ', '_');
                try { results[count] = bundle.getString(key); }
                catch (MissingResourceException e) {
                    // With no translation the English name is shown as is, and it still maps back
                    // to itself in keys.
                    results[count] = names[i];          
                }
                // Two names that localize to the same string collide here, and only the last
                // English name is kept.
                keys.put(results[count], names[i]);
                count++;
            }
        }
        results = Arrays.copyOf(results, count);
        
        // Sort the names in a locale-specific manner
        QuickSort.sort(results, this, Collator.getInstance());
        
        // We're done
        return results;
    }
    
    
    /**
     * Finds the localized string for the given keyboard name.
     * 
     * @param key
     *      A locale-agnostic keyboard layout or type name.
     *      
     * @return
     *      The corresponding localized string or <b>null</b> if not found
     */
    private String localizeKey(String key)
    {
        if (key == null) return null;
        
        try {
            return bundle.getString("KB_" +
                key.toUpperCase(Locale.ENGLISH).replace(' ', '_'));
        }
        catch (MissingResourceException e) {
            // Returning null lets the caller substitute the default entry.
            System.out.println("Unsupported keyboard layout or type: " + key);
            
            return null;
        }
    }
    
    
    /**
     * Writes the settings into the given profile.
     */
    protected void save() 
    {
        // Save the "use hostname" and "client name" settings
        profile.setStringInSection("client",   "WFClient", "UseHostname",
            (useHostname ? "yes" : "no"), true);
        // ClientName is written only when the user typed it; in hostname mode the previously saved
        // name is left untouched.
        if (!useHostname)
            profile.setStringInSection("client",   "WFClient", "ClientName",
                clientNameField.getText(), true);
        
        // Save the keyboard layout
        String layoutName = layoutChoice.getSelectedItem();
        String typeName   = typeChoice.getSelectedItem();
        // The localized display name is mapped back to the English value, because the profile
        // stores only English names.
        String layout = (String)layoutKeys.get(layoutName);
        String type   = (String)typeKeys.get(typeName);
        profile.setStringInSection("user", "WFClient", "KeyboardLayout",
            layout, true);
        profile.setStringInSection("user", "WFClient", "KeyboardType",
            type, true);        
    }
    
    
    public Insets getInsets()
    {
        return new Insets(10, 10, 10, 10);
    }
    
    
    /**
     * The "use hostname" checkbox changed.
     */
    public void itemStateChanged(ItemEvent e) 
    {
        if (e.getSource() == useHostnameBox) {
            // Toggle our use hostname as client name setting
            useHostname = (e.getStateChange() == ItemEvent.SELECTED);
        
            // Set the visual affect
            if (useHostname) {
                // The typed name is remembered before the hostname replaces it, so unchecking the
                // box restores what the user entered.
                savedClientName = clientNameField.getText();
                clientNameField.setText(hostname);
            }
            else clientNameField.setText(savedClientName);
            clientNameField.setEnabled(!useHostname);
        }
    }


    /**
     * Compares two strings and returns a standard comparison value
     * less than zero if <b>a</b> is less than <b>b</b>, zero if the
     * two items are identically equal, and greater than zero if <b>a</b>
     * is greater than <b>b</b>.
     * 
     * @param a The first string to compare
     * @param b The second string to compare
     * @param extra The collator used for the comparison.
     * 
     * @return a number less than zero if <b>a</b> is less than <b>b</b>,
     * 0 if both items are identically equal, and a number greater than zero
     * if <b>a</b> is greater than <b>b</b>.
     */
    public int compare2(Object a, Object b, Object extra)
    {
        // extra must be a Collator and both items must be Strings, otherwise the casts throw
        // ClassCastException.
        return ((Collator) extra).compare((String) a, (String) b);
    }
}
