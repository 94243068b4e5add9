/*
 * Replaces the base panel's hotkey rows with eleven Japanese input hotkeys, each stored in the
 * profile's WFClient section as a shift-key entry and a character-key entry. Because the base
 * constructor calls buildControls, this override runs inside super(p), after the display-name
 * arrays and maps exist. The choices it builds are then used by addKeyListener to attach listeners
 * and by saveHotkeys to write each selection back as its raw key name.
 */
package com.pelvaro.client.Ui.settings;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.KeyListener;
import com.pelvaro.client.ClientConstants;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.IcaProfileStore;
import com.pelvaro.client.Ui.settings.widgets.InsetPanel;

class JapaneseHotkeysPanel extends HotkeysPanel implements ClientConstants
{
    /**
     * These fields have no initializers, so the arrays assigned by buildControls during the
     * superclass constructor are not overwritten once super(p) returns.
     */
    private Choice[] japaneseShiftChoices;
    private Choice[] japaneseCharChoices;

    /**
     * One row per hotkey: [INDEX_SHIFT] and [INDEX_CHAR] are profile key names, [INDEX_LABEL] is
     * the message key for the row label.
     */
    private String[][] hotkeyKeys;

    private final static int INDEX_SHIFT = 0;
    private final static int INDEX_CHAR = 1;
    private final static int INDEX_LABEL = 2;

    /**
     * Set from hotkeyKeys.length in buildControls; bounds the loops in addKeyListener and
     * saveHotkeys.
     */
    private static int hotkeyCount;
    
    JapaneseHotkeysPanel(IcaProfile p)
    {
        super(p);
    }

    protected void buildControls()
    {
        setLayout(new GridLayout(1, 1));
        
        int i,j;

        hotkeyKeys = new String[][]
            {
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
                 {"HotkeyEisuShift", "HotkeyEisuChar", "HK_EISU"}
            };
        hotkeyCount = hotkeyKeys.length;
        japaneseShiftChoices = new Choice[hotkeyCount];
        japaneseCharChoices = new Choice[hotkeyCount];

        for (i = 0; i < hotkeyCount; i++)
        {
            japaneseCharChoices[i] = new Choice();
            for (j = 0; j < charKeyNames.length; j++)
            {
                japaneseCharChoices[i].add(charKeyNames[j]);
            }
            // Preselection matches the translated stored value against item text exactly through
            // Choice.select(String), reading "(none)" when the entry is absent, unlike the
            // case-insensitive match in createChoice.
            japaneseCharChoices[i].select(translateKey(((IcaProfileStore)profile).getValue("user", "WFClient",
                                           hotkeyKeys[i][INDEX_CHAR], "(none)")));

            japaneseShiftChoices[i] = new Choice();
            for (j = 0; j < shiftKeyNames.length; j++)
            {
                japaneseShiftChoices[i].add(shiftKeyNames[j]);
            }
            japaneseShiftChoices[i].select(translateKey(((IcaProfileStore)profile).getValue("user", "WFClient",
                                           hotkeyKeys[i][INDEX_SHIFT], "(none)")));
            
        }

        gridLayout = new GridBagLayout();
        constraints = new GridBagConstraints();
        panel = new Panel(gridLayout);
        
        Container outer = new Panel(new BorderLayout());
        outer.add("North", new Label(messages.getString("SP_JAPANESE_KEYS"), Label.LEFT));
        outer.add("Center", new InsetPanel(panel,2));
        
        constraints.fill = GridBagConstraints.BOTH;

        // Rows follow hotkeyKeys order, each laid out by addRow with the character choice before
        // the shift choice.
        for (i = 0; i < hotkeyCount; i++)
        {
            addRow(messages.getString(hotkeyKeys[i][INDEX_LABEL]),
                       japaneseCharChoices[i], japaneseShiftChoices[i]);
        }

        add(outer);
    }

    public void addKeyListener(KeyListener kl)
    {
        int i;

        for (i=0;i<hotkeyCount;i++)
        {
            japaneseCharChoices[i].addKeyListener(kl);
            japaneseShiftChoices[i].addKeyListener(kl);
        }
        
    }

    public void saveHotkeys()
    {
        int i;

        // Writes back under the same profile keys buildControls read; a display name missing from
        // the maps is written as null.
        for (i = 0; i < hotkeyCount; i++)
        {
            String shiftName = (String) japaneseShiftChoices[i].getSelectedItem();
            String str = lookupValue(shiftName, shiftValues);
            profile.setValue("user", "WFClient", hotkeyKeys[i][INDEX_SHIFT], str, true);

            String charName = (String) japaneseCharChoices[i].getSelectedItem();
            String ch = lookupValue(charName, charValues);
            profile.setValue("user", "WFClient", hotkeyKeys[i][INDEX_CHAR], ch, true);

        }
    }

}
