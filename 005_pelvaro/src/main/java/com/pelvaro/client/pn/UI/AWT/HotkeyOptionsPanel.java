package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.icaprofile.IcaProfileWriter;
import com.pelvaro.client.ChannelListener;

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
 * Japanese input hotkey editor: each action has a shift-key choice and a character choice, which
 * are stored as profile properties.
 */
public class HotkeyOptionsPanel extends HotkeyPanel implements ChannelListener
{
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

    public HotkeyOptionsPanel(IcaProfileWriter pf)
    {
        super(pf);
    }

    /**
     * Builds the choices and lays them out in rows; gridBag, gridConstraints, gridPanel and addRow
     * come from the superclass HotkeyPanel.
     */
    protected void buildControls()
    {
        setLayout(new GridLayout(1, 1));

        // All shift choices share one option list, and all character choices share another.
        String[] shifts = buildOptions(SHIFT_KEYS, shiftCodes);
        String[] letters = buildOptions(CHAR_KEYS, charCodes);

        // The first argument names the same profile key that saveHotkeys writes for this choice.
        muHenkanShiftChoice = createChoice("HotkeyMuHenkanShift",
                                                       "(none)",
                                                       shifts);

        muHenkanCharChoice = createChoice("HotkeyMuHenkanChar",
                                                       "(none)",
                                                        letters);

        katakanaShiftChoice = createChoice("HotkeyKatakanaShift",
                                                       "(none)",
                                                       shifts);

        katakanaCharChoice = createChoice("HotkeyKatakanaChar",
                                                       "(none)",
                                                        letters);

        prevKouhoShiftChoice  = createChoice("HotkeyPrevKouhoShift",
                                                       "(none)",
                                                       shifts);

        prevKouhoCharChoice = createChoice("HotkeyPrevKouhoChar",
                                                       "(none)",
                                                        letters);

        hankakuShiftChoice = createChoice("HotkeyHankakuShift",
                                                       "(none)",
                                                       shifts);

        hankakuCharChoice = createChoice("HotkeyHankakuChar",
                                                       "(none)",
                                                        letters);

        kanjiBangoShiftChoice = createChoice("HotkeyKanjiBangoShift",
                                                       "(none)",
                                                       shifts);

        kanjiBangoCharChoice = createChoice("HotkeyKanjiBangoChar",
                                                       "(none)",
                                                        letters);

        kanjiShiftChoice = createChoice("HotkeyKanjiShift",
                                                       "(none)",
                                                       shifts);

        kanjiCharChoice = createChoice("HotkeyKanjiChar",
                                                       "(none)",
                                                        letters);

        nextKouhoShiftChoice = createChoice("HotkeyNextKouhoShift",
                                                       "(none)",
                                                       shifts);

        nextKouhoCharChoice = createChoice("HotkeyNextKouhoChar",
                                                       "(none)",
                                                        letters);

        allKouhoShiftChoice = createChoice("HotkeyAllKouhoShift",
                                                       "(none)",
                                                       shifts);

        allKouhoCharChoice = createChoice("HotkeyAllKouhoChar",
                                                       "(none)",
                                                        letters);

        hiraganaShiftChoice = createChoice("HotkeyHiraganaShift",
                                                       "(none)",
                                                       shifts);

        hiraganaCharChoice = createChoice("HotkeyHiraganaChar",
                                                       "(none)",
                                                        letters);

        romajiShiftChoice  = createChoice("HotkeyRomajiShift",
                                                       "(none)",
                                                       shifts);

        romajiCharChoice = createChoice("HotkeyRomajiChar",
                                                       "(none)",
                                                        letters);

        eisuShiftChoice  = createChoice("HotkeyEisuShift",
                                                       "(none)",
                                                       shifts);

        eisuCharChoice = createChoice("HotkeyEisuChar",
                                                       "(none)",
                                                        letters);
        // These must be set before addRow is called, because addRow adds to gridPanel using them.
        gridBag = new GridBagLayout();
        gridConstraints = new GridBagConstraints();

        gridPanel = new Panel(gridBag);

        LayoutWrapper wrapper = new TitledPanel(gridPanel, LocaleManager.pnStrings.getString("SP_JAPANESE_KEYS"));
        // Only one padding value is non-zero, LayoutConstants.DEFAULT_PADDING.
        wrapper.setPadding(new ComponentPadding(null, LayoutConstants.DEFAULT_PADDING, 0, 0, 0, 0, 0));

        gridConstraints.fill = GridBagConstraints.BOTH;

        // The display order of the rows is independent of the order in which the choices were
        // created.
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

        addRow(LocaleManager.pnStrings.getString("HK_KANJI_BANGO"),
                     kanjiBangoShiftChoice,
                     kanjiBangoCharChoice);

        addRow(LocaleManager.pnStrings.getString("HK_ROMAJI"),
                     romajiShiftChoice ,
                     romajiCharChoice);

        addRow(LocaleManager.pnStrings.getString("HK_EISU"),
                     eisuShiftChoice ,
                     eisuCharChoice);

        add(wrapper);
    }

    /**
     * Writes all 22 choices to the "user" WFClient section, converting each selected label back to
     * its code with the table it was built from.
     */
    void saveHotkeys() {

       // Character choices must be looked up in charCodes and shift choices in shiftCodes; mixing
       // the tables would store wrong codes.
       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyMuHenkanChar",
                                       lookupValue(muHenkanCharChoice.getSelectedItem(),
                                                          charCodes),
                                       true);


       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyMuHenkanShift",
                                       lookupValue(muHenkanShiftChoice.getSelectedItem(),
                                                          shiftCodes),
                                       true);

       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyKatakanaChar",
                                       lookupValue(katakanaCharChoice.getSelectedItem(),
                                                          charCodes),
                                       true);


       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyKatakanaShift",
                                       lookupValue(katakanaShiftChoice.getSelectedItem(),
                                                          shiftCodes),
                                       true);

       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyPrevKouhoChar",
                                       lookupValue(prevKouhoCharChoice.getSelectedItem(),
                                                          charCodes),
                                       true);


       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyPrevKouhoShift",
                                       lookupValue(prevKouhoShiftChoice .getSelectedItem(),
                                                          shiftCodes),
                                       true);

       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyHankakuChar",
                                       lookupValue(hankakuCharChoice.getSelectedItem(),
                                                          charCodes),
                                       true);


       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyHankakuShift",
                                       lookupValue(hankakuShiftChoice .getSelectedItem(),
                                                          shiftCodes),
                                       true);

       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyKanjiBangoChar",
                                       lookupValue(kanjiBangoCharChoice.getSelectedItem(),
                                                          charCodes),
                                       true);


       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyKanjiBangoShift",
                                       lookupValue(kanjiBangoShiftChoice .getSelectedItem(),
                                                          shiftCodes),
                                       true);

       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyKanjiChar",
                                       lookupValue(kanjiCharChoice.getSelectedItem(),
                                                          charCodes),
                                       true);


       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyKanjiShift",
                                       lookupValue(kanjiShiftChoice .getSelectedItem(),
                                                          shiftCodes),
                                       true);

       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyNextKouhoChar",
                                       lookupValue(nextKouhoCharChoice.getSelectedItem(),
                                                          charCodes),
                                       true);


       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyNextKouhoShift",
                                       lookupValue(nextKouhoShiftChoice .getSelectedItem(),
                                                          shiftCodes),
                                       true);

       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyAllKouhoChar",
                                       lookupValue(allKouhoCharChoice.getSelectedItem(),
                                                          charCodes),
                                       true);


       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyAllKouhoShift",
                                       lookupValue(allKouhoShiftChoice .getSelectedItem(),
                                                          shiftCodes),
                                       true);

       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyHiraganaChar",
                                       lookupValue(hiraganaCharChoice.getSelectedItem(),
                                                          charCodes),
                                       true);


       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyHiraganaShift",
                                       lookupValue(hiraganaShiftChoice .getSelectedItem(),
                                                          shiftCodes),
                                       true);

       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyRomajiChar",
                                       lookupValue(romajiCharChoice.getSelectedItem(),
                                                          charCodes),
                                       true);


       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyRomajiShift",
                                       lookupValue(romajiShiftChoice .getSelectedItem(),
                                                          shiftCodes),
                                       true);

       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyEisuChar",
                                       lookupValue(eisuCharChoice.getSelectedItem(),
                                                          charCodes),
                                       true);


       profile.setStringInSection("user",
                                       "WFClient",
                                       "HotkeyEisuShift",
                                       lookupValue(eisuShiftChoice .getSelectedItem(),
                                                          shiftCodes),
                                       true);
    }

}
