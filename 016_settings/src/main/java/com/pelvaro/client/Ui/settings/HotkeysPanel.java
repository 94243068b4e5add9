/*
 * Builds a settings panel of drop-down pairs for the profile's hotkeys at indexes 2 to 11, each
 * pair holding a character key and a shift key. The constructor turns raw key names into localized
 * display names with translateKey, keeping a display-to-raw map for each kind, and only then calls
 * buildControls, so an overriding buildControls can use charKeyNames and shiftKeyNames. Choices
 * are preselected from ProfileHotkeys.getHotkey, and saveHotkeys maps each selection back through
 * the maps before ProfileHotkeys.setHotkey stores it.
 */
package com.pelvaro.client.Ui.settings;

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
import com.pelvaro.client.ClientConstants;
import com.pelvaro.client.Resources;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.IcaProfileStore;
import com.pelvaro.client.icaprofile.ProfileHotkeys;
import com.pelvaro.client.Ui.settings.widgets.InsetPanel;

class HotkeysPanel extends Panel implements ClientConstants
{
    protected IcaProfile profile;
    private static final String HOTKEY_PREFIX = "HK_";

    protected GridBagLayout gridLayout;
    protected GridBagConstraints constraints;
    protected Panel panel;

    protected String[] charKeyNames;
    protected String[] shiftKeyNames;
    
    protected Insets zeroInsets = new Insets(0,0,0,0);
    protected Insets labelInsets = new Insets(0,0,0,5);
    protected Insets fieldInsets = new Insets(0,0,0,5);

    /**
     * Map localized display names back to the raw key names stored in the profile; filled by
     * mapNames and read by lookupValue.
     */
    protected Hashtable shiftValues;
    protected Hashtable charValues;

    // range of hotkey indexes shown in this panel
    private final static int FIRST_HOTKEY = 2;
    private final static int LAST_HOTKEY = 11;

    /**
     * Sized LAST_HOTKEY+1 so a hotkey index is used directly as the array index; slots below
     * FIRST_HOTKEY stay null.
     */
    private Choice[] shiftChoices = new Choice[LAST_HOTKEY+1];
    private Choice[] charChoices = new Choice[LAST_HOTKEY+1];
    
    /**
     * Static and filled only while still null, so the first panel constructed loads them from
     * Resources and later panels share them.
     */
    protected static ResourceBundle messages;
    protected static ResourceBundle hotkeyMessages;

    HotkeysPanel(IcaProfile p)
    {
        profile = p;

        if (messages == null)
        {
            messages = Resources.messages;
        }
        if (hotkeyMessages == null)
        {
            hotkeyMessages = Resources.hotkeyNames;
        }

        shiftValues = new Hashtable();
        charValues = new Hashtable();
        charKeyNames = mapNames(HOTKEY_CHAR_NAMES, charValues);
        shiftKeyNames = mapNames(HOTKEY_SHIFT_NAMES, shiftValues);        

        buildControls();
    }

    protected void buildControls()
    {
        setLayout(new GridLayout(1, 1));
        
        int i;

        // Choices are created for every index up to LAST_HOTKEY, even one whose row is hidden
        // below, so addKeyListener and saveHotkeys can walk the full range; getHotkey's result is
        // read as shift name at [0] and character name at [1].
        for (i=FIRST_HOTKEY;i<=LAST_HOTKEY;i++)
        {
            String[] keys = ProfileHotkeys.getHotkey(profile, i);

            charChoices[i] = createChoice(keys[1], charKeyNames);
            shiftChoices[i] = createChoice(keys[0], shiftKeyNames);
        }        

        gridLayout = new GridBagLayout();
        constraints = new GridBagConstraints();
        panel = new Panel(gridLayout);
        
        Container outer = new Panel(new BorderLayout());
        outer.add("North", new Label(messages.getString("SP_HOTKEYS"), Label.LEFT));
        outer.add("Center", new InsetPanel(panel,2));
        
        constraints.fill = GridBagConstraints.BOTH;
        
        addRow(messages.getString("SP_CLOSE_REM"), charChoices[2], shiftChoices[2]);
        addRow(messages.getString("SP_TOGGLE_WINDOWED"), charChoices[3], shiftChoices[3]);
        addRow(messages.getString("SP_CTRL-ALT-DEL"), charChoices[4], shiftChoices[4]);
        addRow(messages.getString("SP_CTRL-ESC"), charChoices[5], shiftChoices[5]);
        addRow(messages.getString("SP_ALT-ESC"), charChoices[6], shiftChoices[6]);
        addRow(messages.getString("SP_ALT-TAB"), charChoices[7], shiftChoices[7]);
        addRow(messages.getString("SP_ALT-BACKTAB"), charChoices[8], shiftChoices[8]);
        addRow(messages.getString("SP_CTRL-SHIFT-ESC"), charChoices[9], shiftChoices[9]);
        addRow(messages.getString("SP_ZL_TOGGLE"), charChoices[10], shiftChoices[10]);
        // Index 11 gets a visible row only when the profile enables the settings hotkey; otherwise
        // its choices stay off screen with their preselected value, which saveHotkeys still writes
        // back.
        if (ProfileHotkeys.isSettingsHotkeyEnabled(profile))
        {
            addRow(messages.getString("SP_SETTINGS"), charChoices[11], shiftChoices[11]);
        }

        add(outer);
    }

    public void addKeyListener(KeyListener kl)
    {
        int i;

        for (i=FIRST_HOTKEY;i<=LAST_HOTKEY;i++)
        {
            charChoices[i].addKeyListener(kl);
            shiftChoices[i].addKeyListener(kl);
        }
        
    }

    protected Choice createChoice(String currentKey, String[] keys)
    {
        Choice chc = new Choice();
        
        // Items keep the given order, and the one matching the translated current key, ignoring
        // case, is selected; if none matches, AWT leaves the first added item selected.
        for(int i = 0; i < keys.length; i++)
        {
            String key = keys[i];
            chc.add(key);
            
            if(translateKey(currentKey).equalsIgnoreCase(key))
            {
                chc.select(i);
            }
        }
        
        return chc;
    }

    protected Choice createChoiceFromProfile(String profileKey, String defaultKey, String[] keys)
    {
        // Reads profileKey from the WFClient section of the user store, falling back to
        // defaultKey, then preselects it as createChoice does.
        IcaProfileStore store = (IcaProfileStore)profile;
        String currentKey = store.getValue("user", "WFClient", profileKey, defaultKey);
        return createChoice(currentKey, keys);
    }

    protected void addRow(String text, Choice a, Choice b)
    {
        // The shared constraints arrive from the previous row with gridwidth REMAINDER, so it is
        // reset to 1 before the label cell.
        constraints.gridwidth = 1;
        constraints.weightx = 2;

        constraints.insets = labelInsets;
        Label label = new Label(text, Label.RIGHT);
        panel.add(label, constraints);

        // Each row is three cells weighted 2, 1.5 and 1: right-aligned label, character choice,
        // then shift choice, whose REMAINDER width ends the row.
        constraints.weightx = 1.5;
        constraints.insets = zeroInsets;
        panel.add(a, constraints);

        constraints.weightx = 1;
        constraints.insets = fieldInsets;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(b, constraints);
        
    }

    protected String[] mapNames(String[] realNames, Hashtable nameMap)
    {
        if (realNames == null)
        {
            return null;
        }

        String[] mappedNames = new String[realNames.length];

        // Position i of the result is the display name of realNames[i]; two raw names with the
        // same display text leave only the later one in the map.
        for (int i=0; i<realNames.length; i++)
        {
            mappedNames[i] = translateKey(realNames[i]);
            nameMap.put(mappedNames[i], realNames[i]);
        }

        return mappedNames;
    }

    protected String translateKey(String key)
    {
        // Uppercasing uses a fixed English locale, so a key such as f1 becomes HK_F1 whatever the
        // default locale; ResourceBundle.getString throws MissingResourceException when the bundle
        // has no such entry.
        if(key == null) return null;
        StringBuffer sb = new StringBuffer(HOTKEY_PREFIX);
        sb.append(key.toUpperCase(Locale.ENGLISH));
        String hotKey = sb.toString();
        return hotkeyMessages.getString(hotKey);
    }

    protected String lookupValue(String name, Hashtable nameMap)
    {
        // Returns null when the display name has no entry in the map.
        return (String)nameMap.get(name);
    }

    void saveHotkeys()
    {
        int i;

        for (i=FIRST_HOTKEY;i<=LAST_HOTKEY;i++)
        {
            String shiftName = (String) shiftChoices[i].getSelectedItem();

            String str = lookupValue(shiftName, shiftValues);

            String charName = (String) charChoices[i].getSelectedItem();

            String ch = lookupValue(charName, charValues);
            ProfileHotkeys.setHotkey(profile, i, str, ch);
        }
    }

    /**
     * Keeps a 10 pixel margin on every side of the panel.
     */
    public Insets getInsets()
    {
        return new Insets(10,10,10,10);
    }
}
