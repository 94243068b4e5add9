/*
 * Settings panel for eleven hotkeys, each made of a modifier choice and a key choice. buildUi
 * creates the twenty-two choices, each with the profile key that saveHotkeys later writes for it,
 * and then lays them out as eleven captioned rows inside a titled panel that fills this component.
 * The modifier lists are built through labelByKey and the key lists through keyByLabel, and
 * saveHotkeys maps each selection back through the same table before writing. saveHotkeys reads
 * every choice field, so buildUi must have run first.
 */
package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.icaprofile.IcaProfileWriter;
import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.Ui.settings.HotkeyPanel;

import com.pelvaro.client.pn.UI.AWT.customwidgets.TitledPanel;
import com.pelvaro.client.pn.UI.AWT.customwidgets.LayoutWrapper;
import com.pelvaro.client.pn.UI.AWT.customwidgets.ComponentPadding;
import com.pelvaro.client.pn.UI.AWT.customwidgets.LayoutConstants;
import com.pelvaro.client.LocaleManager;

import java.awt.Choice;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Panel;

/**
 * Inherits profile, the two lookup tables and the grid helpers from HotkeyPanel; the twenty-two
 * Choice fields are the only state declared here.
 */
public class HotkeyOptionsPanel extends HotkeyPanel implements ConfigurableItem
{
    /**
     * The choices come in Shift and Char pairs, one pair per hotkey, and each one stays null until
     * buildUi assigns it.
     */
    private Choice kanjiShiftChoice;
    private Choice kanjiCharChoice;
    private Choice muHenkanShiftChoice;
    private Choice muHenkanCharChoice;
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

    /**
     * The writer goes to HotkeyPanel; saveHotkeys writes through the inherited profile field, not
     * through this parameter.
     */
    public HotkeyOptionsPanel(IcaProfileWriter pf)
    {
        super(pf);
    }

    /**
     * Builds the choices and lays them out in rows; gridLayout, constraints, panel and addRow
     * come from the superclass HotkeyPanel.
     */
    protected void buildUi()
    {
        // A one-cell grid, so the single wrapper added at the end of buildUi takes up the whole
        // panel.
        setLayout(new GridLayout(1, 1));

        // Modifier names are converted with labelByKey and key names with keyByLabel; saveHotkeys
        // uses the same pairing when it converts selections back.
        String[] shifts = localizeKeys(modifierKeyNames, labelByKey);
        String[] letters = localizeKeys(ConfigurableItem.keyNames, keyByLabel);

        // Each choice gets its profile key, the string "(none)" and one of the two lists: Shift
        // choices take shifts and Char choices take letters.
        muHenkanShiftChoice = createChoiceFromProfile("HotkeyMuHenkanShift",
                                                       "(none)",
                                                       shifts);

        // The order of creation does not decide placement; the addRow calls further down do.
        muHenkanCharChoice = createChoiceFromProfile("HotkeyMuHenkanChar",
                                                       "(none)",
                                                        letters);

        katakanaShiftChoice = createChoiceFromProfile("HotkeyKatakanaShift",
                                                       "(none)",
                                                       shifts);

        katakanaCharChoice = createChoiceFromProfile("HotkeyKatakanaChar",
                                                       "(none)",
                                                        letters);

        prevKouhoShiftChoice  = createChoiceFromProfile("HotkeyPrevKouhoShift",
                                                       "(none)",
                                                       shifts);

        prevKouhoCharChoice = createChoiceFromProfile("HotkeyPrevKouhoChar",
                                                       "(none)",
                                                        letters);

        hankakuShiftChoice = createChoiceFromProfile("HotkeyHankakuShift",
                                                       "(none)",
                                                       shifts);

        hankakuCharChoice = createChoiceFromProfile("HotkeyHankakuChar",
                                                       "(none)",
                                                        letters);

        // The KanjiBango pair has its own keys, separate from the HotkeyKanjiShift and
        // HotkeyKanjiChar pair created next; mixing them up would tie one hotkey's control to the
        // other's stored value.
        kanjiBangoShiftChoice = createChoiceFromProfile("HotkeyKanjiBangoShift",
                                                       "(none)",
                                                       shifts);

        kanjiBangoCharChoice = createChoiceFromProfile("HotkeyKanjiBangoChar",
                                                       "(none)",
                                                        letters);

        kanjiShiftChoice = createChoiceFromProfile("HotkeyKanjiShift",
                                                       "(none)",
                                                       shifts);

        kanjiCharChoice = createChoiceFromProfile("HotkeyKanjiChar",
                                                       "(none)",
                                                        letters);

        // Next, previous and all Kouho are three independent pairs, each with its own Shift and
        // Char keys.
        nextKouhoShiftChoice = createChoiceFromProfile("HotkeyNextKouhoShift",
                                                       "(none)",
                                                       shifts);

        nextKouhoCharChoice = createChoiceFromProfile("HotkeyNextKouhoChar",
                                                       "(none)",
                                                        letters);

        allKouhoShiftChoice = createChoiceFromProfile("HotkeyAllKouhoShift",
                                                       "(none)",
                                                       shifts);

        allKouhoCharChoice = createChoiceFromProfile("HotkeyAllKouhoChar",
                                                       "(none)",
                                                        letters);

        hiraganaShiftChoice = createChoiceFromProfile("HotkeyHiraganaShift",
                                                       "(none)",
                                                       shifts);

        hiraganaCharChoice = createChoiceFromProfile("HotkeyHiraganaChar",
                                                       "(none)",
                                                        letters);

        romajiShiftChoice  = createChoiceFromProfile("HotkeyRomajiShift",
                                                       "(none)",
                                                       shifts);

        romajiCharChoice = createChoiceFromProfile("HotkeyRomajiChar",
                                                       "(none)",
                                                        letters);

        // Every key string here must match the key written for the same choice in saveHotkeys, or
        // the value shown and the value stored would refer to different entries.
        eisuShiftChoice  = createChoiceFromProfile("HotkeyEisuShift",
                                                       "(none)",
                                                       shifts);

        eisuCharChoice = createChoiceFromProfile("HotkeyEisuChar",
                                                       "(none)",
                                                        letters);
        // These must be set before addRow is called, because addRow adds to panel using them.
        gridLayout = new GridBagLayout();
        constraints = new GridBagConstraints();

        // The row container takes the new GridBagLayout, so every row that addRow adds is placed
        // with the constraints prepared below.
        panel = new Panel(gridLayout);

        // The titled wrapper holds the row panel and takes its caption from the SP_JAPANESE_KEYS
        // string.
        LayoutWrapper wrapper = new TitledPanel(panel, LocaleManager.pnStrings.getString("SP_JAPANESE_KEYS"));
        // The style is LayoutConstants.IN, the default of ComponentPadding; every padding value is zero.
        wrapper.setPadding(new ComponentPadding(null, LayoutConstants.IN, 0, 0, 0, 0, 0));

        // Set once, before the first row, and left unchanged for all of them, so each caption and
        // choice stretches to fill its grid cell in both directions.
        constraints.fill = GridBagConstraints.BOTH;

        // Each row passes a localized caption, then the shift choice, then the char choice of one
        // hotkey; swapping arguments between rows would put one hotkey's controls under another's
        // caption.
        addRow(LocaleManager.pnStrings.getString("HK_HANKAKU"),
                     hankakuShiftChoice,
                     hankakuCharChoice);

        addRow(LocaleManager.pnStrings.getString("HK_MUHENKAN"),
                     muHenkanShiftChoice,
                     muHenkanCharChoice);

        addRow(LocaleManager.pnStrings.getString("HK_KATAKANA"),
                     katakanaShiftChoice,
                     katakanaCharChoice);

        addRow(LocaleManager.pnStrings.getString("HK_HIRAGANA"),
                     hiraganaShiftChoice,
                     hiraganaCharChoice);

        // The three Kouho rows go next, previous, all here, which differs from the order in which
        // their choices were created.
        addRow(LocaleManager.pnStrings.getString("HK_NEXT_KOUHO"),
                     nextKouhoShiftChoice,
                     nextKouhoCharChoice);

        addRow(LocaleManager.pnStrings.getString("HK_PREV_KOUHO"),
                     prevKouhoShiftChoice ,
                     prevKouhoCharChoice);

        addRow(LocaleManager.pnStrings.getString("HK_ALL_KOUHO"),
                     allKouhoShiftChoice,
                     allKouhoCharChoice);

        addRow(LocaleManager.pnStrings.getString("HK_KANJI"),
                     kanjiShiftChoice,
                     kanjiCharChoice);

        // The KanjiBango row directly follows the plain Kanji row, each with its own pair of
        // choices.
        addRow(LocaleManager.pnStrings.getString("HK_KANJI_BANGO"),
                     kanjiBangoShiftChoice,
                     kanjiBangoCharChoice);

        addRow(LocaleManager.pnStrings.getString("HK_ROMAJI"),
                     romajiShiftChoice ,
                     romajiCharChoice);

        // Eleven rows in all, one for each Shift and Char pair declared in the fields.
        addRow(LocaleManager.pnStrings.getString("HK_EISU"),
                     eisuShiftChoice ,
                     eisuCharChoice);

        // Added only once all eleven rows are in place; it is the only child of this panel's
        // one-cell grid.
        add(wrapper);
    }

    /**
     * Writes twenty-two values, one per choice, each under section WFClient with "user" as the
     * first argument. Each selected label is mapped back through the same table that built its
     * list. Every choice field must already exist, so buildUi has to run before this method.
     */
    void saveHotkeys() {

       // Character choices must be looked up in keyByLabel and shift choices in labelByKey; mixing
       // the tables would store wrong codes.
       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyMuHenkanChar",
                                       lookup(muHenkanCharChoice.getSelectedItem(),
                                                          keyByLabel),
                                       true);


       // The writes go pair by pair, char first and then shift; each key string matches the one
       // given to createChoiceFromProfile for the same choice.
       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyMuHenkanShift",
                                       lookup(muHenkanShiftChoice.getSelectedItem(),
                                                          labelByKey),
                                       true);

       // The Katakana char selection goes through keyByLabel because its list came from keyNames
       // through that table.
       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyKatakanaChar",
                                       lookup(katakanaCharChoice.getSelectedItem(),
                                                          keyByLabel),
                                       true);


       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyKatakanaShift",
                                       lookup(katakanaShiftChoice.getSelectedItem(),
                                                          labelByKey),
                                       true);

       // PrevKouho is stored under its own keys, separate from NextKouho and AllKouho.
       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyPrevKouhoChar",
                                       lookup(prevKouhoCharChoice.getSelectedItem(),
                                                          keyByLabel),
                                       true);


       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyPrevKouhoShift",
                                       lookup(prevKouhoShiftChoice .getSelectedItem(),
                                                          labelByKey),
                                       true);

       // The Hankaku pair is the first row on screen but the fourth pair written; the order of
       // writes is independent of the order of rows.
       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyHankakuChar",
                                       lookup(hankakuCharChoice.getSelectedItem(),
                                                          keyByLabel),
                                       true);


       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyHankakuShift",
                                       lookup(hankakuShiftChoice .getSelectedItem(),
                                                          labelByKey),
                                       true);

       // The KanjiBango keys differ from the plain Kanji keys written next, and each pair must go
       // to its own keys.
       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyKanjiBangoChar",
                                       lookup(kanjiBangoCharChoice.getSelectedItem(),
                                                          keyByLabel),
                                       true);


       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyKanjiBangoShift",
                                       lookup(kanjiBangoShiftChoice .getSelectedItem(),
                                                          labelByKey),
                                       true);

       // The plain Kanji char value, stored apart from KanjiBango.
       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyKanjiChar",
                                       lookup(kanjiCharChoice.getSelectedItem(),
                                                          keyByLabel),
                                       true);


       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyKanjiShift",
                                       lookup(kanjiShiftChoice .getSelectedItem(),
                                                          labelByKey),
                                       true);

       // The NextKouho pair, which is the fifth row on screen.
       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyNextKouhoChar",
                                       lookup(nextKouhoCharChoice.getSelectedItem(),
                                                          keyByLabel),
                                       true);


       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyNextKouhoShift",
                                       lookup(nextKouhoShiftChoice .getSelectedItem(),
                                                          labelByKey),
                                       true);

       // The AllKouho char value; its list was built from keyNames through keyByLabel, like every
       // char list.
       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyAllKouhoChar",
                                       lookup(allKouhoCharChoice.getSelectedItem(),
                                                          keyByLabel),
                                       true);


       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyAllKouhoShift",
                                       lookup(allKouhoShiftChoice .getSelectedItem(),
                                                          labelByKey),
                                       true);

       // The Hiragana pair, fourth row on screen.
       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyHiraganaChar",
                                       lookup(hiraganaCharChoice.getSelectedItem(),
                                                          keyByLabel),
                                       true);


       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyHiraganaShift",
                                       lookup(hiraganaShiftChoice .getSelectedItem(),
                                                          labelByKey),
                                       true);

       // The Romaji char value, tenth row on screen.
       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyRomajiChar",
                                       lookup(romajiCharChoice.getSelectedItem(),
                                                          keyByLabel),
                                       true);


       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyRomajiShift",
                                       lookup(romajiShiftChoice .getSelectedItem(),
                                                          labelByKey),
                                       true);

       // The Eisu pair is written last. Adding a twelfth hotkey needs a new field pair, a pair of
       // creations and a row in buildUi, and a pair of writes here, all using the same two key
       // strings.
       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyEisuChar",
                                       lookup(eisuCharChoice.getSelectedItem(),
                                                          keyByLabel),
                                       true);


       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyEisuShift",
                                       lookup(eisuShiftChoice .getSelectedItem(),
                                                          labelByKey),
                                       true);
    }

}
