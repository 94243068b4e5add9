/*
 * Builds a settings panel for Japanese input hotkeys and writes the choices back to the profile.
 * Each row of hotkeyNames gives one hotkey's shift-entry name, char-entry name and label resource
 * key, and row i pairs with the shift and char Choice at the same index. buildUi fills both Choice
 * lists, preselects values read from the "user"/"WFClient" profile section (default "(none)"), and
 * lays the rows out inside a bordered grid under a heading. save and addKeyListener walk the same
 * rows, so both need buildUi to have filled the arrays first.
 */
package com.pelvaro.client.Ui.settings;

import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.icaprofile.IcaProfileWriter;
import com.pelvaro.client.Ui.settings.widgets.BorderedContainer;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.KeyListener;

/**
 * Japanese-specific settings panel.
 */
class JapaneseHotkeyPanel
extends HotkeyPanel
implements ConfigurableItem
{
    /**
     * Holds the character-key selector for each hotkey row, at the row's index in hotkeyNames.
     */
    private Choice[] japaneseCharChoices;
    private Choice[] japaneseShiftChoices;
    /**
     * Each row has three columns, read through the three index constants below.
     */
    private String[][] hotkeyNames;
    private static final int SHIFT_KEY_INDEX = 0;
    private static final int CHAR_KEY_INDEX  = 1;
    private static final int LABEL_INDEX     = 2;
    /**
     * Static, so its value comes from the last buildUi run in any instance.
     */
    private static int hotkeyCount;


    /**
     * Constructs the panel using the given profile.
     */
    JapaneseHotkeyPanel(IcaProfileWriter p)
    {
        super(p);
    }
    
    
    protected void buildUi()
    {
        // Set up the parent
        setLayout(new GridLayout(1, 1));
        
        // Create our Japanese hotkey table
        hotkeyNames = new String[][] {
            // Shift key, char key, resource name
            { "HotkeyHankakuShift",    "HotkeyHankakuChar",    "HK_HANKAKU" },
            { "HotkeyMuHenkanShift",   "HotkeyMuHenkanChar",   "HK_MUHENKAN" },
            { "HotkeyKatakanaShift",   "HotkeyKatakanaChar",   "HK_KATAKANA" },
            { "HotkeyHiraganaShift",   "HotkeyHiraganaChar",   "HK_HIRAGANA" },
            { "HotkeyNextKouhoShift",  "HotkeyNextKouhoChar",  "HK_NEXT_KOUHO" },
            { "HotkeyPrevKouhoShift",  "HotkeyPrevKouhoChar",  "HK_PREV_KOUHO" },
            { "HotkeyAllKouhoShift",   "HotkeyAllKouhoChar",   "HK_ALL_KOUHO" },
            { "HotkeyKanjiShift",      "HotkeyKanjiChar",      "HK_KANJI" },
            { "HotkeyKanjiBangoShift", "HotkeyKanjiBangoChar", "HK_KANJI_BANGO" },
            { "HotkeyRomajiShift",     "HotkeyRomajiChar",     "HK_ROMAJI" },
            { "HotkeyEisuShift",       "HotkeyEisuChar",       "HK_EISU" }
        };
        // Eleven rows, so every loop in this class runs over indexes 0 to 10.
        hotkeyCount = hotkeyNames.length;
        japaneseCharChoices = new Choice[hotkeyCount];
        japaneseShiftChoices = new Choice[hotkeyCount];
        
        // Create all the choices and set their values
        for (int i = 0; i < hotkeyCount; i++) {
            // Shift keys
            japaneseShiftChoices[i] = new Choice();
            for (int j = 0; j < labels.length; j++) 
                japaneseShiftChoices[i].add(labels[j]);
            // The stored profile value, or "(none)" when absent, goes through hotkeyLabel before
            // it selects an entry.
            japaneseShiftChoices[i].select(
                hotkeyLabel(profile.getStringWithDefault("user", "WFClient",
                    hotkeyNames[i][SHIFT_KEY_INDEX], "(none)")));
            
            // Char keys
            japaneseCharChoices[i] = new Choice();
            // The char choices list super.keyNames, while the shift choices above list labels.
            for (int j = 0; j < super.keyNames.length; j++) 
                japaneseCharChoices[i].add(super.keyNames[j]);
            japaneseCharChoices[i].select(
                hotkeyLabel(profile.getStringWithDefault("user", "WFClient",
                    hotkeyNames[i][CHAR_KEY_INDEX], "(none)")));
        }
        
        // Create our layout engine
        gridLayout = new GridBagLayout();
        // The constraints get fill BOTH below, before any addRow call, so every cell stretches
        // both ways.
        constraints = new GridBagConstraints();
        panel = new Panel(gridLayout);
        
        // Create the outer panel to hold everything
        Container outerPanel = new Panel(new BorderLayout());
        outerPanel.add("North", new Label(bundle.getString("SP_JAPANESE_KEYS"),
                                          Label.LEFT));
        // The row grid sits in the center under the heading label, with a border of 2.
        outerPanel.add("Center", new BorderedContainer(panel, 2));
        
        // Add each section, and fill each grid cell both horizontally
        // and vertically.
        constraints.fill = GridBagConstraints.BOTH;
        for (int i = 0; i < hotkeyCount; i++) {
            // The label column is a resource key, for example "HK_HANKAKU" for row 0.
            addRow(bundle.getString(hotkeyNames[i][LABEL_INDEX]),
                   japaneseShiftChoices[i], japaneseCharChoices[i]);
        }
            
        // Make the outer panel the only component in this panel
        add(outerPanel);
    }
 
 
    public void addKeyListener(KeyListener k)
    {
        // Puts the listener on both Choice controls of every row, so key events reach it from any
        // selector.
        for (int i = 0; i < hotkeyCount; i++) {
            japaneseShiftChoices[i].addKeyListener(k);
            japaneseCharChoices[i].addKeyListener(k);
        }
    }

    
    /**
     * Save the settings into the profile.
     */    
    public void save()
    {
        for (int i = 0; i < hotkeyCount; i++) {
            // Each row writes two entries; for example, row 0 writes HotkeyHankakuShift and
            // HotkeyHankakuChar.
            profile.setStringInSection("user", "WFClient",
                hotkeyNames[i][SHIFT_KEY_INDEX],
                lookup(japaneseShiftChoices[i].getSelectedItem(), labelByKey),
                true);
            // The char item is mapped back through keyByLabel, while the shift item above uses
            // labelByKey.
            profile.setStringInSection("user", "WFClient",
                hotkeyNames[i][CHAR_KEY_INDEX],
                lookup(japaneseCharChoices[i].getSelectedItem(), keyByLabel),
                true);
        }
    }
}
