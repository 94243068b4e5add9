/*
 * Builds an AWT settings panel that edits each hotkey as a pair of drop-down choices, one for a
 * modifier (shift) key and one for a character key, and writes the choices back to the profile.
 * The constructor creates two lookup tables and then calls buildControls. That method turns the
 * key-name lists into localized labels with buildDisplayNames, reads each stored hotkey through
 * IcaProfileUtil.getHotkey, preselects it with createChoice and lays out the rows with addRow. The
 * lookup tables map each label back to its key name, so saveHotkeys can turn the selected labels
 * into key names for IcaProfileUtil.setHotkey. Each of the numbers 2 to 10 ties one row's reading
 * in buildControls to its writing in saveHotkeys.
 */
package com.pelvaro.client.Ui.settings;

import com.pelvaro.client.ClientSettingsKeys;
import com.pelvaro.client.Resources;
import com.pelvaro.client.Ui.settings.widgets.InsetPanel;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.IcaProfileUtil;
import com.pelvaro.client.icaprofile.ProfileReader;
import java.awt.BorderLayout;
import java.awt.Choice;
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

class HotkeyPanel extends Panel implements ClientSettingsKeys {
    /**
     * Profile that buildControls reads the hotkeys from and saveHotkeys writes them to;
     * createProfileChoice also needs it to be a ProfileReader.
     */
    protected IcaProfile profile;

    /**
     * Prefix put before the upper-cased key name to form the resource key that keyLabel looks up
     * in keyNameMessages.
     */
    private final static String KEY_PREFIX = "HK_";

    /**
     * Layout of choicePanel; addRow registers each cell's constraints with this object, so it must
     * be the one choicePanel was created with.
     */
    protected GridBagLayout layout;

    /**
     * Reused by every addRow call, which sets gridwidth, weightx and insets again for each cell;
     * fill is set once in buildControls.
     */
    protected GridBagConstraints constraints;

    protected Panel choicePanel;

    // Insets to use for various components
    protected Insets noInsets = new Insets(0, 0, 0, 0);

    /**
     * Leaves a 5-pixel gap to the right of each row label, before the modifier choice.
     */
    protected Insets labelInsets = new Insets(0, 0, 0, 5);

    /**
     * Applied to the character choice that ends each row, giving it a 5-pixel right margin.
     */
    protected Insets choiceInsets = new Insets(0, 0, 0, 5);

    // Choices
    protected Hashtable charLookup;

    /**
     * Together with charLookup, maps each localized label shown in a choice back to the key name
     * it was built from; buildDisplayNames fills the tables and lookupValue reads them in
     * saveHotkeys.
     */
    protected Hashtable shiftLookup;

    /**
     * Each hotkey row owns a modifier choice (ShiftChoice) and a character choice (CharChoice);
     * buildControls creates them all, so they are null until it has run.
     */
    private Choice closeRemoteShiftChoice;

    private Choice closeRemoteCharChoice;

    private Choice toggleWindowedShiftChoice;

    private Choice toggleWindowedCharChoice;

    private Choice ctrlAltDelShiftChoice;

    private Choice ctrlAltDelCharChoice;

    private Choice ctrlEscShiftChoice;

    private Choice ctrlEscCharChoice;

    private Choice altEscShiftChoice;

    private Choice altEscCharChoice;

    private Choice altTabShiftChoice;

    private Choice altTabCharChoice;

    private Choice altBacktabShiftChoice;

    private Choice altBacktabCharChoice;

    private Choice ctrlShiftEscShiftChoice;

    private Choice ctrlShiftEscCharChoice;

    private Choice zlToggleShiftChoice;

    private Choice zlToggleCharChoice;

    /**
     * Static, so the first panel built loads these bundles from Resources and later instances
     * share them.
     */
    protected static ResourceBundle uiMessages;

    protected static ResourceBundle keyNameMessages;

    /**
     * The lookup tables must exist before buildControls runs, because buildDisplayNames fills
     * them; a subclass's override of buildControls is called from here, before the subclass
     * constructor body.
     */
    HotkeyPanel(IcaProfile profile) {
        this.profile = profile;
        charLookup = new Hashtable();
        shiftLookup = new Hashtable();
        buildControls();
    }

    protected void buildControls() {
        setLayout(new GridLayout(1, 1));

        // Only set when still null, so a bundle assigned earlier is kept.
        if (uiMessages == null) {
            uiMessages = Resources.uiStrings;
        }

        if (keyNameMessages == null) {
            keyNameMessages = Resources.keyNames;
        }

        // Both label arrays are built once and shared by every row's choices; building them also
        // fills shiftLookup and charLookup.
        String[] shiftChoices = buildDisplayNames(ClientSettingsKeys.SHIFT_KEY_NAMES, shiftLookup);
        String[] charChoices = buildDisplayNames(ClientSettingsKeys.CHAR_KEY_NAMES, charLookup);
        String[] hotkeyInfo;

        // getHotkey returns the stored character key name at index 0 and the modifier key name at
        // index 1; saveHotkeys passes the same number to setHotkey, so each row reads and writes
        // one slot.
        hotkeyInfo = IcaProfileUtil.getHotkey(profile, 2);
        closeRemoteShiftChoice = createChoice(hotkeyInfo[1], shiftChoices);
        closeRemoteCharChoice = createChoice(hotkeyInfo[0], charChoices);

        hotkeyInfo = IcaProfileUtil.getHotkey(profile, 3);
        toggleWindowedShiftChoice = createChoice(hotkeyInfo[1], shiftChoices);
        toggleWindowedCharChoice = createChoice(hotkeyInfo[0], charChoices);

        hotkeyInfo = IcaProfileUtil.getHotkey(profile, 4);
        ctrlAltDelShiftChoice = createChoice(hotkeyInfo[1], shiftChoices);
        ctrlAltDelCharChoice = createChoice(hotkeyInfo[0], charChoices);

        hotkeyInfo = IcaProfileUtil.getHotkey(profile, 5);
        ctrlEscShiftChoice = createChoice(hotkeyInfo[1], shiftChoices);
        ctrlEscCharChoice = createChoice(hotkeyInfo[0], charChoices);

        hotkeyInfo = IcaProfileUtil.getHotkey(profile, 6);
        altEscShiftChoice = createChoice(hotkeyInfo[1], shiftChoices);
        altEscCharChoice = createChoice(hotkeyInfo[0], charChoices);

        hotkeyInfo = IcaProfileUtil.getHotkey(profile, 7);
        altTabShiftChoice = createChoice(hotkeyInfo[1], shiftChoices);
        altTabCharChoice = createChoice(hotkeyInfo[0], charChoices);

        hotkeyInfo = IcaProfileUtil.getHotkey(profile, 8);
        altBacktabShiftChoice = createChoice(hotkeyInfo[1], shiftChoices);
        altBacktabCharChoice = createChoice(hotkeyInfo[0], charChoices);

        hotkeyInfo = IcaProfileUtil.getHotkey(profile, 9);
        ctrlShiftEscShiftChoice = createChoice(hotkeyInfo[1], shiftChoices);
        ctrlShiftEscCharChoice = createChoice(hotkeyInfo[0], charChoices);

        hotkeyInfo = IcaProfileUtil.getHotkey(profile, 10);
        zlToggleShiftChoice = createChoice(hotkeyInfo[1], shiftChoices);
        zlToggleCharChoice = createChoice(hotkeyInfo[0], charChoices);

        layout = new GridBagLayout();
        constraints = new GridBagConstraints();

        // choicePanel holds the rows; it is wrapped in an InsetPanel below a heading label, and
        // that whole group fills the single cell of this panel's GridLayout.
        choicePanel = new Panel(layout);

        Panel outerPanel = new Panel(new BorderLayout());
        outerPanel.add("North", new Label(uiMessages.getString("SP_HOTKEYS"), Label.LEFT));
        outerPanel.add("Center", new InsetPanel(choicePanel, 2));

        // fill BOTH stretches each component across its cell; addRow never changes this
        // constraint.
        constraints.fill = GridBagConstraints.BOTH;

        // Rows appear top to bottom in the order of these calls.
        addRow(uiMessages.getString("SP_CLOSE_REM"), closeRemoteShiftChoice, closeRemoteCharChoice);
        addRow(uiMessages.getString("SP_TOGGLE_WINDOWED"), toggleWindowedShiftChoice, toggleWindowedCharChoice);
        addRow(uiMessages.getString("SP_CTRL-ALT-DEL"), ctrlAltDelShiftChoice, ctrlAltDelCharChoice);
        addRow(uiMessages.getString("SP_CTRL-ESC"), ctrlEscShiftChoice, ctrlEscCharChoice);
        addRow(uiMessages.getString("SP_ALT-ESC"), altEscShiftChoice, altEscCharChoice);
        addRow(uiMessages.getString("SP_ALT-TAB"), altTabShiftChoice, altTabCharChoice);
        addRow(uiMessages.getString("SP_ALT-BACKTAB"), altBacktabShiftChoice, altBacktabCharChoice);
        addRow(uiMessages.getString("SP_CTRL-SHIFT-ESC"), ctrlShiftEscShiftChoice, ctrlShiftEscCharChoice);
        addRow(uiMessages.getString("SP_ZL_TOGGLE"), zlToggleShiftChoice, zlToggleCharChoice);

        add(outerPanel);
    }

    /**
     * Registers the listener on the hotkey choices listed below rather than on the panel, so keys
     * pressed while one of them has focus reach it; the constructor has already created the
     * choices.
     */
    public void addKeyListener(KeyListener kl) {
        closeRemoteShiftChoice.addKeyListener(kl);
        closeRemoteCharChoice.addKeyListener(kl);
        ctrlAltDelShiftChoice.addKeyListener(kl);
        ctrlAltDelCharChoice.addKeyListener(kl);
        ctrlEscShiftChoice.addKeyListener(kl);
        ctrlEscCharChoice.addKeyListener(kl);
        altEscShiftChoice.addKeyListener(kl);
        altEscCharChoice.addKeyListener(kl);
        altTabShiftChoice.addKeyListener(kl);
        altTabCharChoice.addKeyListener(kl);
        altBacktabShiftChoice.addKeyListener(kl);
        altBacktabCharChoice.addKeyListener(kl);
        ctrlShiftEscShiftChoice.addKeyListener(kl);
        ctrlShiftEscCharChoice.addKeyListener(kl);
        zlToggleShiftChoice.addKeyListener(kl);
        zlToggleCharChoice.addKeyListener(kl);
    }

    // Tries to find the label for the current setting
    protected Choice createChoice(String defaultValue, String[] valArray) {
        Choice choice = new Choice();

        // Each item is compared right after it is added; defaultValue goes through keyLabel as the
        // items did, so a stored name such as f1 becomes resource key HK_F1, and its localized
        // label is matched ignoring case. If several items match, the last one selected wins. A
        // null defaultValue throws NullPointerException in the comparison, since keyLabel returns
        // null for it.
        for (int i = 0; i < valArray.length; i++) {
            String str = valArray[i];
            choice.add(str);

            // Try to find the proper string to mark as selected.
            // If the passed in string is found, choose that one.
            // If the string was not found, just let it default to the first choice
            if (keyLabel(defaultValue).equalsIgnoreCase(str)) {
                choice.select(i);
            }
        }

        return choice;
    }

    // Tries to find the label for the current setting
    protected Choice createProfileChoice(String property, String defaultValue,
            String[] valArray) {
        // Reads the named property from section WFClient of the user profile, falling back to
        // defaultValue; the cast throws ClassCastException if the profile is not a ProfileReader.
        String val = ((ProfileReader) profile).getValue("user", "WFClient", property, defaultValue);
        return createChoice(val, valArray);
    }

    protected void addRow(String rowLabel, Choice opChoice, Choice valChoice) {
        // Each row has three cells: the right-aligned label, the modifier choice and the character
        // choice, weighted 2.0, 1.5 and 1.0, so extra width goes mostly to the label.
        // setConstraints copies the constraints, which is why one object can be changed between
        // cells.
        constraints.gridwidth = 1;
        constraints.weightx = 2.0;
        constraints.insets = labelInsets;
        Label label = new Label(rowLabel, Label.RIGHT);
        choicePanel.add(label);
        layout.setConstraints(label, constraints);

        constraints.weightx = 1.5;
        constraints.insets = noInsets;
        choicePanel.add(opChoice);
        layout.setConstraints(opChoice, constraints);

        constraints.weightx = 1.0;
        constraints.insets = choiceInsets;
        // REMAINDER makes the character choice the last cell, so the next addRow starts a new row;
        // gridwidth is reset to 1 at the top of each call.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        choicePanel.add(valChoice);
        layout.setConstraints(valChoice, constraints);
    }

    // Build readable strings for display to the user based on the key list keys.
    // Create the localized readable string for each key and add it to the return
    // list. Also add the key to the passed in hashtable, which is being used
    // to map readable key names back to the dictionary key.
    protected String[] buildDisplayNames(String[] keys, Hashtable lookup) {
        // A null key list gives null rather than an empty array.
        if (keys == null)
            return null;
        String[] names = new String[keys.length];

        for (int i = 0; i < keys.length; i++) {
            names[i] = keyLabel(keys[i]);
            // Hashtable rejects null, so a null key name throws NullPointerException here; if two
            // key names produce the same label, the later one replaces the earlier in lookup, and
            // selecting that label saves the later key.
            lookup.put(names[i], keys[i]);
        }

        return names;
    }

    private String keyLabel(String key) {
        if (key == null)
            return null;
        StringBuffer sb = new StringBuffer();
        // Locale.ENGLISH keeps the upper-casing independent of the default locale, so the resource
        // key is the same everywhere; a missing resource makes getString throw
        // MissingResourceException.
        sb.append(KEY_PREFIX).append(key.toUpperCase(Locale.ENGLISH));
        String lookupKey = sb.toString();
        return keyNameMessages.getString(lookupKey);
    }

    // Looks up the dictionary key for the key description string. Uses
    // the passed Hashtable, which should have been populated already
    // by buildDisplayNames().
    protected String lookupValue(String label, Hashtable lookup) {
        // Returns null when the label is not in the table.
        return (String) lookup.get(label);
    }

    void saveHotkeys() {
        // Each selected label is turned back into its key name and written to the slot number it
        // was read from, character key first and modifier second, matching index 0 and 1 of
        // getHotkey.
        IcaProfileUtil.setHotkey(profile, 2,
                lookupValue(closeRemoteCharChoice.getSelectedItem(), charLookup),
                lookupValue(closeRemoteShiftChoice.getSelectedItem(), shiftLookup));
        IcaProfileUtil.setHotkey(profile, 3,
                lookupValue(toggleWindowedCharChoice.getSelectedItem(), charLookup),
                lookupValue(toggleWindowedShiftChoice.getSelectedItem(), shiftLookup));
        IcaProfileUtil.setHotkey(profile, 4,
                lookupValue(ctrlAltDelCharChoice.getSelectedItem(), charLookup),
                lookupValue(ctrlAltDelShiftChoice.getSelectedItem(), shiftLookup));
        IcaProfileUtil.setHotkey(profile, 5,
                lookupValue(ctrlEscCharChoice.getSelectedItem(), charLookup),
                lookupValue(ctrlEscShiftChoice.getSelectedItem(), shiftLookup));
        IcaProfileUtil.setHotkey(profile, 6,
                lookupValue(altEscCharChoice.getSelectedItem(), charLookup),
                lookupValue(altEscShiftChoice.getSelectedItem(), shiftLookup));
        IcaProfileUtil.setHotkey(profile, 7,
                lookupValue(altTabCharChoice.getSelectedItem(), charLookup),
                lookupValue(altTabShiftChoice.getSelectedItem(), shiftLookup));
        IcaProfileUtil.setHotkey(profile, 8,
                lookupValue(altBacktabCharChoice.getSelectedItem(), charLookup),
                lookupValue(altBacktabShiftChoice.getSelectedItem(), shiftLookup));
        IcaProfileUtil.setHotkey(profile, 9,
                lookupValue(ctrlShiftEscCharChoice.getSelectedItem(), charLookup),
                lookupValue(ctrlShiftEscShiftChoice.getSelectedItem(), shiftLookup));
        IcaProfileUtil.setHotkey(profile, 10,
                lookupValue(zlToggleCharChoice.getSelectedItem(), charLookup),
                lookupValue(zlToggleShiftChoice.getSelectedItem(), shiftLookup));
    }

    /**
     * Keeps a 10-pixel margin on all four sides between the panel edge and its content.
     */
    public Insets getInsets() {
        return new Insets(10, 10, 10, 10);
    }
}
