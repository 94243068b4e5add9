/*
 * Builds a settings panel with one row per Japanese input hotkey, each row pairing a
 * shift-modifier combo with a character combo, and keeps those combos in step with the "WFClient"
 * section of the user profile. reset lays out the rows and creates the combo arrays, apply copies
 * each key's two stored values into the combos, and save writes the current selections back.
 * hotkeyNames is the table the three methods share: each row holds a shift key name, a char key
 * name and a label key, read through the COLUMN_ constants.
 */
package com.pelvaro.client.Ui.j2settings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import com.pelvaro.client.icaprofile.IcaProfileWriter;

class JapaneseHotkeysPanel extends HotkeyPanel {
    private JComboBox[] charCombos;
    private JComboBox[] shiftCombos;
    private String[][] hotkeyNames;

    private static final int COLUMN_SHIFT = 0;
    private static final int COLUMN_CHAR = 1;
    private static final int COLUMN_KEY = 2;

    /**
     * Static, so one value is shared by every instance of the class; reset sets it to the number
     * of hotkeyNames rows, and it bounds the loops in apply and save.
     */
    private static int rowCount;

    JapaneseHotkeysPanel(IcaProfileWriter profile) {
        super(profile);
    }

    /**
     * The profile is replaced before apply runs, so the combos show the new profile's values
     * rather than the old ones.
     */
    public void load(IcaProfileWriter profile) {
        this.profile = profile;
        apply();
    }

    public void reset() {
        setLayout(new GridLayout(1, 1));

        // Each row is read by index through COLUMN_SHIFT, COLUMN_CHAR and COLUMN_KEY, so the order
        // within a row must match those constants; the third entry is a bundle key for the row
        // label.
        hotkeyNames =
                new String[][] { { "HotkeyHankakuShift", "HotkeyHankakuChar", "HK_HANKAKU" },
                        { "HotkeyMuHenkanShift", "HotkeyMuHenkanChar", "HK_MUHENKAN" },
                        { "HotkeyKatakanaShift", "HotkeyKatakanaChar", "HK_KATAKANA" },
                        { "HotkeyHiraganaShift", "HotkeyHiraganaChar", "HK_HIRAGANA" },
                        { "HotkeyNextKouhoShift", "HotkeyNextKouhoChar", "HK_NEXT_KOUHO" },
                        { "HotkeyPrevKouhoShift", "HotkeyPrevKouhoChar", "HK_PREV_KOUHO" },
                        { "HotkeyAllKouhoShift", "HotkeyAllKouhoChar", "HK_ALL_KOUHO" },
                        { "HotkeyKanjiShift", "HotkeyKanjiChar", "HK_KANJI" },
                        { "HotkeyKanjiBangoShift", "HotkeyKanjiBangoChar", "HK_KANJI_BANGO" },
                        { "HotkeyRomajiShift", "HotkeyRomajiChar", "HK_ROMAJI" },
                        { "HotkeyEisuShift", "HotkeyEisuChar", "HK_EISU" } };

        rowCount = hotkeyNames.length;

        charCombos = new JComboBox[rowCount];
        shiftCombos = new JComboBox[rowCount];

        // Shift combos are filled from secondValues and char combos from firstValues, and save
        // converts them back through secondMap and firstMap, so each pair must stay matched.
        for (int i = 0; i < rowCount; i++) {
            shiftCombos[i] = new JComboBox(secondValues);
            charCombos[i] = new JComboBox(firstValues);
        }

        bagLayout = new GridBagLayout();
        constraints = new GridBagConstraints();
        comboPanel = new JPanel(bagLayout);
        comboPanel.setBorder(new EmptyBorder(20, 20, 20, 20));

        constraints.fill = GridBagConstraints.BOTH;

        for (int i = 0; i < rowCount; i++) {
            addRow(bundle.getString(hotkeyNames[i][COLUMN_KEY]), shiftCombos[i], charCombos[i]);
        }

        addSpacer();

        add(comboPanel);
    }

    /**
     * Relies on the arrays and rowCount that reset builds, so reset must run before apply or save.
     */
    public void apply() {
        for (int i = 0; i < rowCount; i++) {
            // A key absent from the profile falls back to "(none)", which goes through localize
            // like any stored value before it is selected.
            shiftCombos[i]
                    .setSelectedItem(localize(profile.getStringWithDefault("user", "WFClient", hotkeyNames[i][COLUMN_SHIFT], "(none)")));
            charCombos[i]
                    .setSelectedItem(localize(profile.getStringWithDefault("user", "WFClient", hotkeyNames[i][COLUMN_CHAR], "(none)")));
        }
    }

    public void save() {
        for (int i = 0; i < rowCount; i++) {
            profile.setStringInSection("user", "WFClient", hotkeyNames[i][COLUMN_SHIFT], lookup((String) shiftCombos[i].getSelectedItem(), secondMap), true);
            profile.setStringInSection("user", "WFClient", hotkeyNames[i][COLUMN_CHAR], lookup((String) charCombos[i].getSelectedItem(), firstMap), true);
        }
    }

    public String getHelpText() {
        return "JapaneseHotkeys.html";
    }
}
