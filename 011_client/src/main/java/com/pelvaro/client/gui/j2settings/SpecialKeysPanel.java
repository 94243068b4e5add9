/*
 * Lets the user pick shift-and-character hotkey pairs for special key sequences, stored through
 * IcaModuleChecker in hotkey slots 2 to 11. Each row has a right-aligned label, a shift combo and
 * a character combo. The combos show text from hotkeyBundle; mapChoices records in a Hashtable
 * which raw value each shown string came from, so saveSettings can turn selections back into raw
 * values. The layout, constraints, panel and choice fields are protected and shared with
 * subclasses, which reuse loadChoices, addRow, addFiller, localize and reverseLookup.
 * initComponents must run before loadSettings or saveSettings.
 */
package com.pelvaro.client.gui.j2settings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import com.pelvaro.client.icaprofile.IcaModuleChecker;
import com.pelvaro.client.icaprofile.IcaProfile;

/**
 *
 * This class provides a means to choose the hotkey combinations used for
 * the special key sequences.
 *
 */

class SpecialKeysPanel extends SettingsPanel {

    protected GridBagLayout layout;
    protected GridBagConstraints constraints;
    protected JPanel panel;
    protected String[] secondChoices;
    protected String[] firstChoices;
    /**
     * These map displayed text to raw value, one map for characters and one for shifts.
     */
    protected Hashtable firstChoiceMap;
    protected Hashtable secondChoiceMap;
    /**
     * Both arrays are indexed by hotkey slot number, so entries 0 and 1 stay null and only 2 to 11
     * are used.
     */
    private JComboBox[] firstCombos;
    private JComboBox[] secondCombos;
    /**
     * GridBagLayout copies the constraints when a component is added, so these shared Insets and
     * the reused constraints object can change freely afterwards.
     */
    private static final Insets BOX_INSETS = new Insets(0, 0, 6, 0);
    private static final Insets LABEL_INSETS = new Insets(0, 0, 6, 5);
    private static final Insets LAST_INSETS = new Insets(0, 0, 6, 5);

    SpecialKeysPanel(IcaProfile profile, String name) {
        super(profile, name);
    }

    protected void loadChoices() {
        firstChoiceMap = new Hashtable();
        secondChoiceMap = new Hashtable();
        firstChoices = mapChoices(IcaModuleChecker.hotkeyChars, firstChoiceMap);
        secondChoices = mapChoices(IcaModuleChecker.hotkeyShifts, secondChoiceMap);
    }

    protected void initComponents() {
        loadChoices();
        setLayout(new GridLayout(1, 1));

        // Create the combo boxes.
        firstCombos = new JComboBox[12];
        secondCombos = new JComboBox[12];
        for (int i = 2; i <= 11; ++i) {
            firstCombos[i] = new JComboBox(firstChoices);
            secondCombos[i] = new JComboBox(secondChoices);
        }

        // Create the panel to hold everything.
        layout = new GridBagLayout();
        constraints = new GridBagConstraints();
        panel = new JPanel(layout);
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        // Create the labels and add everything to the panel.
        constraints.fill = GridBagConstraints.BOTH;
        addRow(labelBundle.getString("SP_CLOSE_REM"), secondCombos[2], firstCombos[2]);
        addRow(labelBundle.getString("SP_TOGGLE_WINDOWED"), secondCombos[3], firstCombos[3]);
        addRow(labelBundle.getString("SP_CTRL-ALT-DEL"), secondCombos[4], firstCombos[4]);
        addRow(labelBundle.getString("SP_CTRL-ESC"), secondCombos[5], firstCombos[5]);
        addRow(labelBundle.getString("SP_ALT-ESC"), secondCombos[6], firstCombos[6]);
        addRow(labelBundle.getString("SP_ALT-TAB"), secondCombos[7], firstCombos[7]);
        addRow(labelBundle.getString("SP_ALT-BACKTAB"), secondCombos[8], firstCombos[8]);
        addRow(labelBundle.getString("SP_CTRL-SHIFT-ESC"), secondCombos[9], firstCombos[9]);
        addRow(labelBundle.getString("SP_ZL_TOGGLE"), secondCombos[10], firstCombos[10]);
        // The slot 11 row is shown only when this check passes, but its combos are still created,
        // loaded and saved.
        if (IcaModuleChecker.hasSettingsHotkey(profile))
            addRow(labelBundle.getString("SP_SETTINGS"),
			       secondCombos[11], firstCombos[11]);
        addFiller();

        // Add the inner panel to this one.
        add(panel);
    }

    protected void loadSettings() {
        for (int i = 2; i <= 11; ++i) {
            // vals[0] is the character and vals[1] the shift, matching the argument order of
            // setHotkey in saveSettings. If the localized text is not in a non-editable combo's
            // list, its selection is left unchanged.
            String[] vals = IcaModuleChecker.getHotkey(profile, i);
            secondCombos[i].setSelectedItem(localize(vals[1]));
			firstCombos[i].setSelectedItem(localize(vals[0]));
        }
    }

    /**
     * Spare width is split 2:1:1 across the label and the two combos. REMAINDER on the last combo
     * ends the row, and the next call resets gridwidth to 1.
     */
    protected void addRow(String label, JComboBox combo1, JComboBox combo2) {
        constraints.gridwidth = 1;
        constraints.weightx = 2.0;
        constraints.insets = LABEL_INSETS;
        JLabel jlabel = new JLabel(label, SwingConstants.RIGHT);
        panel.add(jlabel, constraints);

        constraints.weightx = 1.0;
        constraints.insets = BOX_INSETS;
        panel.add(combo1, constraints);
        constraints.weightx = 1.0;
        constraints.insets = LAST_INSETS;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(combo2, constraints);
    }

    protected void addFiller() {
        JLabel label = new JLabel("");
        // This weight makes the filler take up the spare height, so the rows sit at the top. It is
        // left set on the shared constraints.
        constraints.weighty = 1.0;
        panel.add(label, constraints);
    }

    /**
     * A null list returns null and leaves m untouched. If two raw values localize to the same
     * text, the later one replaces the earlier one in m.
     */
    protected String[] mapChoices(String[] choices, Hashtable m) {
        if (choices == null)
            return null;
        String[] localized = new String[choices.length];
        for (int i = 0; i < choices.length; ++i) {
            localized[i] = localize(choices[i]);
            m.put(localized[i], choices[i]);
        }
        return localized;
    }

    protected String localize(String key) {
        if (key == null)
            return null;
        // "shift" becomes "HK_SHIFT". Using English upper-casing keeps the key the same in every
        // default locale, and ResourceBundle.getString throws if the key is missing.
        String lookup = new StringBuffer().append("HK_").append(key.toUpperCase(Locale.ENGLISH)).toString();
        return hotkeyBundle.getString(lookup);
    }

    protected String reverseLookup(String localized, Hashtable m) {
        // Returns null when the displayed text is not a key of m.
        return (String)m.get(localized);
    }

    protected void saveSettings() {
        for (int i = 2; i <= 11; ++i) {
            IcaModuleChecker.setHotkey(profile,
				   i,
                   reverseLookup((String)firstCombos[i].getSelectedItem(), firstChoiceMap),
                   reverseLookup((String)secondCombos[i].getSelectedItem(), secondChoiceMap));
        }
    }

    public Insets getInsets() {
        // These 10-pixel insets add to the inner panel's 20-pixel empty border.
        return new Insets(10, 10, 10, 10);
    }
}
