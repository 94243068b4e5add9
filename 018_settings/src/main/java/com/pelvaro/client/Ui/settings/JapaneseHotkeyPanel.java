/*
 * Shows and saves a set of Japanese input hotkeys in the same modifier-plus-character row layout
 * as HotkeyPanel, reusing its lookup tables, createProfileChoice, addRow and lookupValue. Its
 * buildControls replaces the base one and is called from the base constructor, so the base class's
 * own choices are never created. Each hotkey is read from a pair of named profile properties,
 * Hotkey…Shift and Hotkey…Char. saveHotkeys writes the selected labels back under the same names,
 * mapped to key names through shiftLookup and charLookup.
 */
package com.pelvaro.client.Ui.settings;

import com.pelvaro.client.ClientSettingsKeys;
import com.pelvaro.client.Resources;
import com.pelvaro.client.Ui.settings.widgets.InsetPanel;
import com.pelvaro.client.icaprofile.IcaProfile;
import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.KeyListener;

class JapaneseHotkeyPanel extends HotkeyPanel implements ClientSettingsKeys {
    /**
     * One modifier and one character choice per Japanese hotkey, all assigned in buildControls
     * during the base constructor. These fields must keep no initializer: field initializers run
     * after super(profile) returns and would overwrite the choices already assigned.
     */
    private Choice kanjiShiftChoice;

    private Choice kanjiCharChoice;

    private Choice muhenkanShiftChoice;

    private Choice muhenkanCharChoice;

    private Choice prevKouhoShiftChoice;

    private Choice prevKouhoCharChoice;

    private Choice katakanaShiftChoice;

    private Choice katakanaCharChoice;

    private Choice hankakuShiftChoice;

    private Choice hankakuCharChoice;

    private Choice kanjiBangoShiftChoice;

    private Choice kanjiBangoCharChoice;

    private Choice nextKouhoShiftChoice;

    private Choice nextKouhoCharChoice;

    private Choice allKouhoShiftChoice;

    private Choice allKouhoCharChoice;

    private Choice hiraganaShiftChoice;

    private Choice hiraganaCharChoice;

    private Choice romajiShiftChoice;

    private Choice romajiCharChoice;

    private Choice eisuShiftChoice;

    private Choice eisuCharChoice;

    JapaneseHotkeyPanel(IcaProfile profile) {
        // The base constructor runs this class's buildControls, which builds the whole panel, so
        // nothing is left to do here.
        super(profile);
    }

    protected void buildControls() {
        // Replaces the base version entirely, so the base hotkey rows are not built and their
        // choice fields stay null.
        setLayout(new GridLayout(1, 1));

        if (uiMessages == null) {
            uiMessages = Resources.uiStrings;
        }

        // Labels go into the lookup tables inherited from HotkeyPanel, which the base constructor
        // has already created.
        String[] shiftChoices = buildDisplayNames(ClientSettingsKeys.SHIFT_KEY_NAMES, shiftLookup);
        String[] charChoices = buildDisplayNames(ClientSettingsKeys.CHAR_KEY_NAMES, charLookup);

        // Each property falls back to (none), which createChoice turns into resource key HK_(NONE)
        // to find the label to preselect; the property names here must match those written in
        // saveHotkeys.
        muhenkanShiftChoice = createProfileChoice("HotkeyMuHenkanShift", "(none)", shiftChoices);
        muhenkanCharChoice = createProfileChoice("HotkeyMuHenkanChar", "(none)", charChoices);
        katakanaShiftChoice = createProfileChoice("HotkeyKatakanaShift", "(none)", shiftChoices);
        katakanaCharChoice = createProfileChoice("HotkeyKatakanaChar", "(none)", charChoices);
        prevKouhoShiftChoice = createProfileChoice("HotkeyPrevKouhoShift", "(none)", shiftChoices);
        prevKouhoCharChoice = createProfileChoice("HotkeyPrevKouhoChar", "(none)", charChoices);
        hankakuShiftChoice = createProfileChoice("HotkeyHankakuShift", "(none)", shiftChoices);
        hankakuCharChoice = createProfileChoice("HotkeyHankakuChar", "(none)", charChoices);
        kanjiBangoShiftChoice = createProfileChoice("HotkeyKanjiBangoShift", "(none)", shiftChoices);
        kanjiBangoCharChoice = createProfileChoice("HotkeyKanjiBangoChar", "(none)", charChoices);
        kanjiShiftChoice = createProfileChoice("HotkeyKanjiShift", "(none)", shiftChoices);
        kanjiCharChoice = createProfileChoice("HotkeyKanjiChar", "(none)", charChoices);
        nextKouhoShiftChoice = createProfileChoice("HotkeyNextKouhoShift", "(none)", shiftChoices);
        nextKouhoCharChoice = createProfileChoice("HotkeyNextKouhoChar", "(none)", charChoices);
        allKouhoShiftChoice = createProfileChoice("HotkeyAllKouhoShift", "(none)", shiftChoices);
        allKouhoCharChoice = createProfileChoice("HotkeyAllKouhoChar", "(none)", charChoices);
        hiraganaShiftChoice = createProfileChoice("HotkeyHiraganaShift", "(none)", shiftChoices);
        hiraganaCharChoice = createProfileChoice("HotkeyHiraganaChar", "(none)", charChoices);
        romajiShiftChoice = createProfileChoice("HotkeyRomajiShift", "(none)", shiftChoices);
        romajiCharChoice = createProfileChoice("HotkeyRomajiChar", "(none)", charChoices);
        eisuShiftChoice = createProfileChoice("HotkeyEisuShift", "(none)", shiftChoices);
        eisuCharChoice = createProfileChoice("HotkeyEisuChar", "(none)", charChoices);

        // New layout and constraints objects are stored in the inherited fields, because addRow
        // reads them from there.
        layout = new GridBagLayout();
        constraints = new GridBagConstraints();

        choicePanel = new Panel(layout);

        Panel outerPanel = new Panel(new BorderLayout());
        outerPanel.add("North", new Label(uiMessages.getString("SP_JAPANESE_KEYS"), Label.LEFT));
        outerPanel.add("Center", new InsetPanel(choicePanel, 2));

        constraints.fill = GridBagConstraints.BOTH;

        // These calls set the display order, which differs from the order the choices were created
        // in; row labels come from uiMessages under HK_ keys, not from keyNameMessages.
        addRow(uiMessages.getString("HK_HANKAKU"), hankakuShiftChoice, hankakuCharChoice);
        addRow(uiMessages.getString("HK_MUHENKAN"), muhenkanShiftChoice, muhenkanCharChoice);
        addRow(uiMessages.getString("HK_KATAKANA"), katakanaShiftChoice, katakanaCharChoice);
        addRow(uiMessages.getString("HK_HIRAGANA"), hiraganaShiftChoice, hiraganaCharChoice);
        addRow(uiMessages.getString("HK_NEXT_KOUHO"), nextKouhoShiftChoice, nextKouhoCharChoice);
        addRow(uiMessages.getString("HK_PREV_KOUHO"), prevKouhoShiftChoice, prevKouhoCharChoice);
        addRow(uiMessages.getString("HK_ALL_KOUHO"), allKouhoShiftChoice, allKouhoCharChoice);
        addRow(uiMessages.getString("HK_KANJI"), kanjiShiftChoice, kanjiCharChoice);
        addRow(uiMessages.getString("HK_KANJI_BANGO"), kanjiBangoShiftChoice, kanjiBangoCharChoice);
        addRow(uiMessages.getString("HK_ROMAJI"), romajiShiftChoice, romajiCharChoice);
        addRow(uiMessages.getString("HK_EISU"), eisuShiftChoice, eisuCharChoice);

        add(outerPanel);
    }

    /**
     * Overrides the base version, which would throw NullPointerException on the base choices that
     * this class never creates; registers the listener on every Japanese choice instead.
     */
    public void addKeyListener(KeyListener kl) {
        kanjiShiftChoice.addKeyListener(kl);
        kanjiCharChoice.addKeyListener(kl);
        muhenkanShiftChoice.addKeyListener(kl);
        muhenkanCharChoice.addKeyListener(kl);
        prevKouhoShiftChoice.addKeyListener(kl);
        prevKouhoCharChoice.addKeyListener(kl);
        katakanaShiftChoice.addKeyListener(kl);
        katakanaCharChoice.addKeyListener(kl);
        hankakuShiftChoice.addKeyListener(kl);
        hankakuCharChoice.addKeyListener(kl);
        kanjiBangoShiftChoice.addKeyListener(kl);
        kanjiBangoCharChoice.addKeyListener(kl);
        nextKouhoShiftChoice.addKeyListener(kl);
        nextKouhoCharChoice.addKeyListener(kl);
        allKouhoShiftChoice.addKeyListener(kl);
        allKouhoCharChoice.addKeyListener(kl);
        hiraganaShiftChoice.addKeyListener(kl);
        hiraganaCharChoice.addKeyListener(kl);
        romajiShiftChoice.addKeyListener(kl);
        romajiCharChoice.addKeyListener(kl);
        eisuShiftChoice.addKeyListener(kl);
        eisuCharChoice.addKeyListener(kl);
    }

    /**
     * Writes each Char and Shift property under section WFClient of the user profile, mapping the
     * selected label back to its key name; a label missing from the table is passed as null. The
     * base saveHotkeys is not called, since its choices are null in this class.
     */
    public void saveHotkeys() {
        profile.setValue("user", "WFClient", "HotkeyMuHenkanChar", lookupValue(muhenkanCharChoice.getSelectedItem(),
                charLookup), true);
        profile.setValue("user", "WFClient", "HotkeyMuHenkanShift", lookupValue(muhenkanShiftChoice.getSelectedItem(),
                shiftLookup), true);

        profile.setValue("user", "WFClient", "HotkeyKatakanaChar", lookupValue(katakanaCharChoice.getSelectedItem(), charLookup), true);
        profile.setValue("user", "WFClient", "HotkeyKatakanaShift", lookupValue(katakanaShiftChoice.getSelectedItem(),
                shiftLookup), true);

        profile.setValue("user", "WFClient", "HotkeyPrevKouhoChar", lookupValue(prevKouhoCharChoice.getSelectedItem(),
                charLookup), true);
        profile.setValue("user", "WFClient", "HotkeyPrevKouhoShift", lookupValue(prevKouhoShiftChoice.getSelectedItem(),
                shiftLookup), true);

        profile.setValue("user", "WFClient", "HotkeyHankakuChar", lookupValue(hankakuCharChoice.getSelectedItem(), charLookup), true);
        profile.setValue("user", "WFClient", "HotkeyHankakuShift", lookupValue(hankakuShiftChoice.getSelectedItem(), shiftLookup), true);

        profile.setValue("user", "WFClient", "HotkeyKanjiBangoChar", lookupValue(kanjiBangoCharChoice.getSelectedItem(),
                charLookup), true);
        profile.setValue("user", "WFClient", "HotkeyKanjiBangoShift", lookupValue(kanjiBangoShiftChoice.getSelectedItem(),
                shiftLookup), true);

        // As with every pair here, the Char property is written before the Shift one, and both
        // names match the pair read in buildControls, so a saved hotkey is preselected the next
        // time the panel is built.
        profile.setValue("user", "WFClient", "HotkeyKanjiChar", lookupValue(kanjiCharChoice.getSelectedItem(), charLookup), true);
        profile.setValue("user", "WFClient", "HotkeyKanjiShift", lookupValue(kanjiShiftChoice.getSelectedItem(), shiftLookup), true);

        profile.setValue("user", "WFClient", "HotkeyNextKouhoChar", lookupValue(nextKouhoCharChoice.getSelectedItem(), charLookup), true);
        profile.setValue("user", "WFClient", "HotkeyNextKouhoShift", lookupValue(nextKouhoShiftChoice.getSelectedItem(),
                shiftLookup), true);

        profile.setValue("user", "WFClient", "HotkeyAllKouhoChar", lookupValue(allKouhoCharChoice.getSelectedItem(), charLookup), true);
        profile.setValue("user", "WFClient", "HotkeyAllKouhoShift", lookupValue(allKouhoShiftChoice.getSelectedItem(), shiftLookup), true);

        profile.setValue("user", "WFClient", "HotkeyHiraganaChar", lookupValue(hiraganaCharChoice.getSelectedItem(), charLookup), true);
        profile.setValue("user", "WFClient", "HotkeyHiraganaShift", lookupValue(hiraganaShiftChoice.getSelectedItem(), shiftLookup), true);

        profile.setValue("user", "WFClient", "HotkeyRomajiChar", lookupValue(romajiCharChoice.getSelectedItem(), charLookup), true);
        profile.setValue("user", "WFClient", "HotkeyRomajiShift", lookupValue(romajiShiftChoice.getSelectedItem(), shiftLookup), true);

        profile.setValue("user", "WFClient", "HotkeyEisuChar", lookupValue(eisuCharChoice.getSelectedItem(), charLookup), true);
        profile.setValue("user", "WFClient", "HotkeyEisuShift", lookupValue(eisuShiftChoice.getSelectedItem(), shiftLookup), true);
    }
}
