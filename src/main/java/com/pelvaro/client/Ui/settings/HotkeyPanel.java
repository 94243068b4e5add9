package com.pelvaro.client.Ui.settings;

import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.icaprofile.IcaProfileHelper;
import com.pelvaro.client.icaprofile.IcaProfileWriter;
import com.pelvaro.client.Ui.settings.widgets.BorderedContainer;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.KeyListener;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Configuration settings panel for the hotkeys.
 */
public class HotkeyPanel
extends Panel
implements ConfigurableItem
{
    /**
     * The <i>profile</i> passed into our constructor.
     */
    protected IcaProfileWriter profile;

    /**
     * Prefix shared by all the resource names that correspond to
     * the various hotkeys.
     */
    private static final String HOTKEY_PREFIX = "HK_";

    /**
     * Grid layout engine, shared by other private members.
     */
    protected GridBagLayout gridLayout;
    
    /**
     * Grid layout constraints, shared by other private members.
     */
    protected GridBagConstraints constraints;
    
    /**
     * The primary panel used by the class.
     */
    protected Panel panel;
    
    /**
     * The localized names for the first choice of each row, in display order.
     */
    protected String[] labels;
    
    /**
     * The localized names for the second choice of each row, in display order.
     */
    protected String[] keyNames;
    
    /**
     * A constant zero insets layout object.
     */
    protected Insets zeroInsets = new Insets(0, 0, 0, 0);
    
    /**
     * A constant fixed right insets layout object.
     */
    protected Insets rightInsets = new Insets(0, 0, 0, 5);

    /**
     * An insets object used for the last choice of each row.
     */
    protected Insets labelInsets = new Insets(0, 0, 0, 5);
    
    /**
     * A lookup table that takes localized names of the second choice
     * and returns the hotkey key string.
     */
    protected Hashtable keyByLabel;
    
    /**
     * A lookup table that takes localized names of the first choice
     * and returns the hotkey key string.
     */
    protected Hashtable labelByKey;
    
    /**
     * Hotkey numbering starts at 2, so array slots 0 and 1 are never filled and must not be
     * iterated.
     */
    private static final int FIRST_ROW = 2;     // !!! NOT 1 !!!
    private static final int LAST_ROW = 11;
    
    /**
     * The arrays are sized LAST_ROW + 1 so they can be indexed directly by hotkey number.
     */
    private Choice[] shiftChoices = new Choice[LAST_ROW + 1];
    private Choice[] charChoices = new Choice[LAST_ROW + 1];
    
    /**
     * Bundles of localized strings to interpret and label hotkeys.
     */
    protected static ResourceBundle bundle, fallbackBundle;
    
    
    /**
     * Construct a new instance using the given profile to look
     * up and save the settings.
     */
    public HotkeyPanel(IcaProfileWriter p)
    {
        profile = p;
        if (bundle == null) bundle = LocaleManager.configStrings;
        if (fallbackBundle == null) fallbackBundle = LocaleManager.engineStrings;
        this.keyByLabel = new Hashtable();
        this.labelByKey = new Hashtable();
        
        // Both tables must be built before buildUi, which uses labels and keyNames to fill the
        // choices.
        this.labels = localizeKeys(ConfigurableItem.modifierKeyNames, labelByKey);
        this.keyNames = localizeKeys(ConfigurableItem.keyNames, keyByLabel);
        
        buildUi();
    }


    /**
     * Constructs the GUI.
     */
    protected void buildUi()
    {
        // Set up the parent
        setLayout(new GridLayout(1, 1));
        
        // Create all the choices and set their values
        for (int i = FIRST_ROW; i <= LAST_ROW; i++) {
            String[] keyPair = IcaProfileHelper.getHotkey(profile, i); 
            // Element 1 of the pair is shown from labels and element 0 from keyNames; save()
            // reverses the same pairing, so the two must change together.
            charChoices[i] = createChoice(keyPair[1], labels);
            shiftChoices[i] = createChoice(keyPair[0], keyNames);
        }
        
        // Create our layout engine
        gridLayout = new GridBagLayout();
        constraints = new GridBagConstraints();
        panel = new Panel(gridLayout);
        
        // Create the outer panel to hold everything
        Container outerPanel = new Panel(new BorderLayout());
        outerPanel.add("North", new Label(bundle.getString("SP_HOTKEYS"),
                                          Label.LEFT));
        outerPanel.add("Center", new BorderedContainer(panel, 2));
        
        // Add each section, and fill each grid cell both horizontally
        // and vertically.
        constraints.fill = GridBagConstraints.BOTH;
        addRow(bundle.getString("SP_CLOSE_REM"), charChoices[2], shiftChoices[2]);
        addRow(bundle.getString("SP_TOGGLE_WINDOWED"), charChoices[3], shiftChoices[3]);
        addRow(bundle.getString("SP_CTRL-ALT-DEL"), charChoices[4], shiftChoices[4]);
        addRow(bundle.getString("SP_CTRL-ESC"), charChoices[5], shiftChoices[5]);
        addRow(bundle.getString("SP_ALT-ESC"), charChoices[6], shiftChoices[6]);
        addRow(bundle.getString("SP_ALT-TAB"), charChoices[7], shiftChoices[7]);
        addRow(bundle.getString("SP_ALT-BACKTAB"), charChoices[8], shiftChoices[8]);
        addRow(bundle.getString("SP_CTRL-SHIFT-ESC"), charChoices[9], shiftChoices[9]);
        addRow(bundle.getString("SP_ZL_TOGGLE"), charChoices[10], shiftChoices[10]);
        // Row 11 is created and saved either way, but it is shown only when the settings button is
        // enabled.
        if (IcaProfileHelper.isSettingsButtonShown(profile)) {
            addRow(bundle.getString("SP_SETTINGS"), charChoices[11], shiftChoices[11]);
        }
            
        // Make the outer panel the only component in this panel
        add(outerPanel);
    }
 
 
    public void addKeyListener(KeyListener k)
    {
        for (int i = FIRST_ROW; i <= LAST_ROW; i++) {
            charChoices[i].addKeyListener(k);
            shiftChoices[i].addKeyListener(k);
        }
    }
    
    
    /**
     * Set up a choice and select the item in the given array that matches
     * the given string.
     */
    protected Choice createChoice(String selected, String[] list)
    {
        Choice c = new Choice();
        for (int i = 0; i < list.length; i++) {
            String keyName = list[i];
            c.add(keyName);
            
            // Initialize the selection
            if (hotkeyLabel(selected).equalsIgnoreCase(keyName)) c.select(i);
        }
        
        return c;
    }
    
    
    /**
     * Construct a result hotkey and look up the appropriate selection
     * from the config profile. The default is used if the item
     * is not found.
     * 
     * @param keyName
     *     Name of the profile entry
     * @param defaultKey
     *     String to use if the key isn't found.
     * @param array
     *     Array of key names in the order in which they are displayed
     *     in our choice.
     */
    protected Choice createChoiceFromProfile(String keyName,
                                             String defaultKey,
                                             String[] array)
    {
        Choice c = createChoice(
            profile.getStringWithDefault("user",
                "WFClient", keyName, defaultKey), array);
        
        return c;
    }
    
    
    /**
     * Adds a labelled row with two choices.
     */
    protected void addRow(String label, Choice key, Choice state)
    {
        // The label column gets the most weight (2.0 against 1.5 and 1.0), so extra width goes
        // mostly to the labels.
        constraints.gridwidth = 1;
        constraints.weightx = 2.0;
        constraints.insets = rightInsets;
        Label l = new Label(label, Label.RIGHT);
        panel.add(l, constraints);
        
        constraints.weightx = 1.5;
        constraints.insets = zeroInsets;
        panel.add(key, constraints);

        constraints.weightx = 1.0;
        constraints.insets = labelInsets;
        // REMAINDER closes the row; the next addRow starts a new grid line.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(state, constraints);
    }

    
    /**
     * Given the passed-in array of hot key names, localize them from
     * English strings into the native locale strings.
     * 
     * @param names
     *      An array of keyboard key names (e.g. "Ctrl", "Alt", "Esc")
     * @param hashtable
     *      A <localized string, key> name hash table that we populate as
     *      we translate. Empty on the way in.
     * @return
     *      An array containing locale-specific versions of the keys
     *      that we can stuff into Choice boxes.
     */
    protected String[] localizeKeys(String[] names, Hashtable hashtable)
    {
        if (names == null) return null;
        String[] results = new String[names.length];
        
        for (int i = 0; i < names.length; i++) {
            results[i] = hotkeyLabel(names[i]);
            // Labels are keys here, so two names that translate to the same text collide and only
            // the last survives.
            hashtable.put(results[i], names[i]);
        }
        
        return results;
    }
    
    
    /**
     * Looks up the localized hotkey label.
     * 
     * @param name
     *     Name to use for the label, typically a Java keyboard-
     *     constant name (e.g. "Ctrl").
     *     
     * @return
     *     The localized label, or <b>null</b>
     *     if <i>name</i> was <b>null</b>.
     */
    protected String hotkeyLabel(String name)
    {
        if (name == null) return null;
        String label = HOTKEY_PREFIX + name.toUpperCase(Locale.ENGLISH);
        
        // An unknown name makes the bundle throw MissingResourceException instead of returning
        // null.
        return fallbackBundle.getString(label);
    }
    
    
    /**
     * Finds the given hotkey in the lookup table configured during
     * UI construction.
     * 
     * @param name
     *     Name of the hotkey to look up. Typically a localized string
     *     (e.g. "Ctrl" or "Strg").
     * @return
     *     Key name that can be stored in the profile, or <b>null</b>
     *     if <i>name</i> is unknown for the current locale.
     */
    protected String lookup(String name, Hashtable lookupArea)
    {
        return (String)lookupArea.get(name);
    }
    
    
    /**
     * Save the settings into the profile.
     */
    public void save() 
    {
        for (int i = FIRST_ROW; i <= LAST_ROW; i++) {
            String charName = charChoices[i].getSelectedItem();
            String shiftName = shiftChoices[i].getSelectedItem();
            // The shift entry is looked up in keyByLabel and the char entry in labelByKey,
            // matching how buildUi filled each choice.
            IcaProfileHelper.setHotkey(profile, i,
                lookup(shiftName, keyByLabel), lookup(charName, labelByKey));
        }
    }
    
    
    public Insets getInsets() {
        return new Insets(10, 10, 10, 10);
    }
}
