/*
 * Builds a settings panel of IME hotkey rows, each with a shift-modifier combo and a character
 * combo, reusing the parent's choice lists, grid-bag layout and row helpers. initComponents must
 * run before loadSettings or saveSettings because it fills hotkeyKeys, count and both combo
 * arrays. Each row of hotkeyKeys names the profile key for the shift, the profile key for the
 * character, and the label bundle key. loadSettings reads both keys from the "WFClient" section
 * and selects their localized text; saveSettings maps the displayed text back to raw values before
 * writing.
 */
package com.pelvaro.client.gui.j2settings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import com.pelvaro.client.icaprofile.IcaProfile;

class ImeHotkeysPanel extends SpecialKeysPanel {


    /**
     * Index i in both arrays and in hotkeyKeys refers to the same hotkey row.
     */
    private JComboBox[] charCombos;
    private JComboBox[] shiftCombos;

    private String[][] hotkeyKeys;

    /**
     * Static, so one value is shared by every instance; each initComponents call sets it to the
     * number of hotkey rows, and the load and save loops use it as their bound.
     */
    private static int count;

    ImeHotkeysPanel(IcaProfile profile, String name) {
        super(profile, name);
    }

    protected void initComponents() {
        loadChoices();
        setLayout(new GridLayout(1, 1));

        hotkeyKeys = new String[][] {
            {"HotkeyHankakuShift", "HotkeyHankakuChar", "HK_HANKAKU"},
            {"HotkeyMuHenkanShift", "HotkeyMuHenkanChar", "HK_MUHENKAN"},
            {"HotkeyKatakanaShift", "HotkeyKatakanaChar", "HK_KATAKANA"},
            {"HotkeyHiraganaShift", "HotkeyHiraganaChar", "HK_HIRAGANA"},
            {"HotkeyNextKouhoShift", "HotkeyNextKouhoChar", "HK_NEXT_KOUHO"},
            {"HotkeyPrevKouhoShift", "HotkeyPrevKouhoChar", "HK_PREV_KOUHO"},
            {"HotkeyAllKouhoShift", "HotkeyAllKouhoChar", "HK_ALL_KOUHO"},
            {"HotkeyKanjiShift", "HotkeyKanjiChar", "HK_KANJI"},
            {"HotkeyKanjiBangoShift", "HotkeyKanjiBangoChar", "HK_KANJI_BANGO"},
            {"HotkeyRomajiShift", "HotkeyRomajiChar", "HK_ROMAJI"},
            {"HotkeyEisuShift", "HotkeyEisuChar", "HK_EISU"},
        };

        count = hotkeyKeys.length;

        // create combo boxes
        charCombos = new JComboBox[count];
        shiftCombos = new JComboBox[count];
        for (int i = 0; i < count; ++i) {
            // Shift combos list the shift choices (secondChoices) and character combos the
            // character choices (firstChoices); the save code must use the matching reverse map
            // for each.
            shiftCombos[i] = new JComboBox(secondChoices);
            charCombos[i] = new JComboBox(firstChoices);
        }

        // create panel to hold everything
        layout = new GridBagLayout();
        constraints = new GridBagConstraints();
        panel = new JPanel(layout);
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        // placing components
        constraints.fill = GridBagConstraints.BOTH;
        for (int i = 0; i < count; ++i)
            addRow(labelBundle.getString(hotkeyKeys[i][2]), shiftCombos[i], charCombos[i]);
        addFiller();

        // add the inner panel
        add(panel);
    }

    protected void loadSettings() {
        for (int i = 0; i < count; ++i) {
            String label;

            // A missing key falls back to "(none)", which localize turns into the bundle lookup
            // "HK_(NONE)".
            label = profile.getString("user", "WFClient", hotkeyKeys[i][0], "(none)");
            shiftCombos[i].setSelectedItem(localize(label));

            label = profile.getString("user", "WFClient", hotkeyKeys[i][1], "(none)");
            charCombos[i].setSelectedItem(localize(label));
        }
    }

    protected void saveSettings() {
        for (int i = 0; i < count; ++i) {
            // reverseLookup turns the displayed text back into the raw value that was localized
            // for the combo.
            String name = reverseLookup((String)shiftCombos[i].getSelectedItem(), secondChoiceMap);
            profile.setString("user", "WFClient", hotkeyKeys[i][0], name, true);
            name = reverseLookup((String)charCombos[i].getSelectedItem(), firstChoiceMap);
            profile.setString("user", "WFClient", hotkeyKeys[i][1], name, true);
        }
    }

}
