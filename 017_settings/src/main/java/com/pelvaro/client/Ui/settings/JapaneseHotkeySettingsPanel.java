/*
 * Shows the Japanese input-method hotkeys instead of the eight standard ones, using the same
 * localize, preselect and save path as its parent. The parent constructor calls buildComponents,
 * and here that resolves to this override, so the parent's own choice fields stay null in this
 * panel. Only eleven rows of modifier and key choices are built. The key list comes from
 * JAPANESE_CHAR_KEYS, while the modifier list is shared with the parent. addKeyListener and
 * saveHotkeys are overridden as well, so every listener and every profile write concerns only
 * these twenty-two controls.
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

import com.pelvaro.client.ClientResources;
import com.pelvaro.client.HotkeyOptions;
import com.pelvaro.client.Ui.settings.widgets.CellPanel;
import com.pelvaro.client.icaprofile.EditableIcaProfile;

/**
 * Panel for editing Japanese hotkeys.
 */
class JapaneseHotkeySettingsPanel
extends HotkeySettingsPanel
implements HotkeyOptions {

	/**
	 * These fields are assigned while the parent constructor is still running. They must stay
	 * without initializers: an initializer would run after super returns and overwrite the built
	 * controls.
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
	
	/// Constructor
	JapaneseHotkeySettingsPanel(EditableIcaProfile profile)
	{
		// The parent constructor creates charValues and shiftValues and then runs the
		// buildComponents override below, so every control exists once this returns.
		super(profile);
	}


	/// Create the GUI components for modifying the hotkeys.
	protected void buildComponents()
	{
		// The steps repeat the parent's setup rather than calling super.buildComponents, so none
		// of the eight standard hotkey rows are created.
		this.setLayout(new GridLayout(1, 1));

		if (messages == null)
			messages = ClientResources.messages;

		String[] shifts = localizeKeys(HotkeyOptions.SHIFT_KEYS, shiftValues);
		// Only the key list differs from the parent. The modifier labels and their shiftValues
		// entries come from the same SHIFT_KEYS.
		String[] chars = localizeKeys(HotkeyOptions.JAPANESE_CHAR_KEYS, charValues);

		// "(none)" is the fallback code for every Japanese hotkey. Like any other code, it is
		// upper-cased and looked up under the HK_ prefix when the choice is preselected.
		muhenkanShiftChoice = createChoice("HotkeyMuHenkanShift", "(none)", shifts);
		muhenkanCharChoice = createChoice("HotkeyMuHenkanChar", "(none)", chars);
		katakanaShiftChoice = createChoice("HotkeyKatakanaShift", "(none)", shifts);
		katakanaCharChoice = createChoice("HotkeyKatakanaChar", "(none)", chars);
		prevKouhoShiftChoice = createChoice("HotkeyPrevKouhoShift", "(none)", shifts);
		prevKouhoCharChoice = createChoice("HotkeyPrevKouhoChar", "(none)", chars);
		hankakuShiftChoice = createChoice("HotkeyHankakuShift", "(none)", shifts);
		hankakuCharChoice = createChoice("HotkeyHankakuChar", "(none)", chars);
		kanjiBangoShiftChoice = createChoice("HotkeyKanjiBangoShift", "(none)", shifts);
		kanjiBangoCharChoice = createChoice("HotkeyKanjiBangoChar", "(none)", chars);
		kanjiShiftChoice = createChoice("HotkeyKanjiShift", "(none)", shifts);
		kanjiCharChoice = createChoice("HotkeyKanjiChar", "(none)", chars);
		nextKouhoShiftChoice = createChoice("HotkeyNextKouhoShift", "(none)", shifts);
		nextKouhoCharChoice = createChoice("HotkeyNextKouhoChar", "(none)", chars);
		allKouhoShiftChoice = createChoice("HotkeyAllKouhoShift", "(none)", shifts);
		allKouhoCharChoice = createChoice("HotkeyAllKouhoChar", "(none)", chars);
		hiraganaShiftChoice = createChoice("HotkeyHiraganaShift", "(none)", shifts);
		hiraganaCharChoice = createChoice("HotkeyHiraganaChar", "(none)", chars);
		romajiShiftChoice = createChoice("HotkeyRomajiShift", "(none)", shifts);
		romajiCharChoice = createChoice("HotkeyRomajiChar", "(none)", chars);
		eisuShiftChoice = createChoice("HotkeyEisuShift", "(none)", shifts);
		eisuCharChoice = createChoice("HotkeyEisuChar", "(none)", chars);

		layout = new GridBagLayout();
		constraints = new GridBagConstraints();
		panel = new Panel(layout);

		// The panel nests in the same way as the parent's: a heading label above the grid of rows.
		Container cont = new Panel(new BorderLayout());
		cont.add("North", new Label(messages.getString("SP_JAPANESE_KEYS"), Label.LEFT));
		cont.add("Center", new CellPanel(panel, 2));

		constraints.fill = GridBagConstraints.BOTH;

		// Row captions use the same HK_ resource keys that label the keys, and rows appear in the
		// order of these calls, not the order in which the controls were created.
		addRow(messages.getString("HK_HANKAKU"), hankakuShiftChoice, hankakuCharChoice);
		addRow(messages.getString("HK_MUHENKAN"), muhenkanShiftChoice, muhenkanCharChoice);
		addRow(messages.getString("HK_KATAKANA"), katakanaShiftChoice, katakanaCharChoice);
		addRow(messages.getString("HK_HIRAGANA"), hiraganaShiftChoice, hiraganaCharChoice);
		addRow(messages.getString("HK_NEXT_KOUHO"), nextKouhoShiftChoice, nextKouhoCharChoice);
		addRow(messages.getString("HK_PREV_KOUHO"), prevKouhoShiftChoice, prevKouhoCharChoice);
		addRow(messages.getString("HK_ALL_KOUHO"), allKouhoShiftChoice, allKouhoCharChoice);
		addRow(messages.getString("HK_KANJI"), kanjiShiftChoice, kanjiCharChoice);
		addRow(messages.getString("HK_KANJI_BANGO"), kanjiBangoShiftChoice, kanjiBangoCharChoice);
		addRow(messages.getString("HK_ROMAJI"), romajiShiftChoice, romajiCharChoice);
		addRow(messages.getString("HK_EISU"), eisuShiftChoice, eisuCharChoice);
		add(cont);
	}


	/// Add a key listener to each choice control
	public void addKeyListener(KeyListener listener)
	{
		// The listener goes only to these twenty-two choices. The parent's choice fields are null
		// here, so the parent version must not be called.
		kanjiShiftChoice.addKeyListener(listener);
		kanjiCharChoice.addKeyListener(listener);
		muhenkanShiftChoice.addKeyListener(listener);
		muhenkanCharChoice.addKeyListener(listener);
		prevKouhoShiftChoice.addKeyListener(listener);
		prevKouhoCharChoice.addKeyListener(listener);
		katakanaShiftChoice.addKeyListener(listener);
		katakanaCharChoice.addKeyListener(listener);
		hankakuShiftChoice.addKeyListener(listener);
		hankakuCharChoice.addKeyListener(listener);
		kanjiBangoShiftChoice.addKeyListener(listener);
		kanjiBangoCharChoice.addKeyListener(listener);
		nextKouhoShiftChoice.addKeyListener(listener);
		nextKouhoCharChoice.addKeyListener(listener);
		allKouhoShiftChoice.addKeyListener(listener);
		allKouhoCharChoice.addKeyListener(listener);
		hiraganaShiftChoice.addKeyListener(listener);
		hiraganaCharChoice.addKeyListener(listener);
		romajiShiftChoice.addKeyListener(listener);
		romajiCharChoice.addKeyListener(listener);
		eisuShiftChoice.addKeyListener(listener);
		eisuCharChoice.addKeyListener(listener);
	}


	/// Save the Japanese hotkeys.
	public void saveHotkeys()
	{
		// Only the twenty-two Japanese hotkey entries are written. The eight standard hotkey
		// entries are not touched when this panel saves, whether it is reached directly or through
		// a parent-typed reference.
		profile.setValue("user", "WFClient", "HotkeyMuHenkanChar", lookupKey(muhenkanCharChoice.getSelectedItem(), charValues), true);
		profile.setValue("user", "WFClient", "HotkeyMuHenkanShift", lookupKey(muhenkanShiftChoice.getSelectedItem(), shiftValues), true);
		profile.setValue("user", "WFClient", "HotkeyKatakanaChar", lookupKey(katakanaCharChoice.getSelectedItem(), charValues), true);
		profile.setValue("user", "WFClient", "HotkeyKatakanaShift", lookupKey(katakanaShiftChoice.getSelectedItem(), shiftValues), true);
		profile.setValue("user", "WFClient", "HotkeyPrevKouhoChar", lookupKey(prevKouhoCharChoice.getSelectedItem(), charValues), true);
		profile.setValue("user", "WFClient", "HotkeyPrevKouhoShift", lookupKey(prevKouhoShiftChoice.getSelectedItem(), shiftValues), true);
		profile.setValue("user", "WFClient", "HotkeyHankakuChar", lookupKey(hankakuCharChoice.getSelectedItem(), charValues), true);
		profile.setValue("user", "WFClient", "HotkeyHankakuShift", lookupKey(hankakuShiftChoice.getSelectedItem(), shiftValues), true);
		profile.setValue("user", "WFClient", "HotkeyKanjiBangoChar", lookupKey(kanjiBangoCharChoice.getSelectedItem(), charValues), true);
		profile.setValue("user", "WFClient", "HotkeyKanjiBangoShift", lookupKey(kanjiBangoShiftChoice.getSelectedItem(), shiftValues), true);
		profile.setValue("user", "WFClient", "HotkeyKanjiChar", lookupKey(kanjiCharChoice.getSelectedItem(), charValues), true);
		profile.setValue("user", "WFClient", "HotkeyKanjiShift", lookupKey(kanjiShiftChoice.getSelectedItem(), shiftValues), true);
		profile.setValue("user", "WFClient", "HotkeyNextKouhoChar", lookupKey(nextKouhoCharChoice.getSelectedItem(), charValues), true);
		profile.setValue("user", "WFClient", "HotkeyNextKouhoShift", lookupKey(nextKouhoShiftChoice.getSelectedItem(), shiftValues), true);
		profile.setValue("user", "WFClient", "HotkeyAllKouhoChar", lookupKey(allKouhoCharChoice.getSelectedItem(), charValues), true);
		profile.setValue("user", "WFClient", "HotkeyAllKouhoShift", lookupKey(allKouhoShiftChoice.getSelectedItem(), shiftValues), true);
		profile.setValue("user", "WFClient", "HotkeyHiraganaChar", lookupKey(hiraganaCharChoice.getSelectedItem(), charValues), true);
		profile.setValue("user", "WFClient", "HotkeyHiraganaShift", lookupKey(hiraganaShiftChoice.getSelectedItem(), shiftValues), true);
		profile.setValue("user", "WFClient", "HotkeyRomajiChar", lookupKey(romajiCharChoice.getSelectedItem(), charValues), true);
		profile.setValue("user", "WFClient", "HotkeyRomajiShift", lookupKey(romajiShiftChoice.getSelectedItem(), shiftValues), true);
		profile.setValue("user", "WFClient", "HotkeyEisuChar", lookupKey(eisuCharChoice.getSelectedItem(), charValues), true);
		profile.setValue("user", "WFClient", "HotkeyEisuShift", lookupKey(eisuShiftChoice.getSelectedItem(), shiftValues), true);
	}
}
