/*
 * Builds an AWT panel where the user picks a modifier and a key for each of eight hotkeys, and
 * writes the choices back to the editable profile. The constructor calls buildComponents, which
 * localizes the key codes, builds one pair of Choice controls per hotkey, and lays out the rows
 * with addRow. createChoice turns each code read from the profile into a localized label so it can
 * preselect it. saveHotkeys goes the other way: it uses the charValues and shiftValues tables to
 * turn the selected labels back into codes. Subclasses override buildComponents, addKeyListener
 * and saveHotkeys to show a different set of hotkeys.
 */
package com.pelvaro.client.Ui.settings;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Container;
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

import com.pelvaro.client.ClientResources;
import com.pelvaro.client.HotkeyOptions;
import com.pelvaro.client.Ui.settings.widgets.CellPanel;
import com.pelvaro.client.icaprofile.EditableIcaProfile;
import com.pelvaro.client.icaprofile.IcaProfile;

/**
 * Panel for editing hotkeys.
 */
class HotkeySettingsPanel
extends Panel
implements HotkeyOptions {

	/**
	 * Read by createChoice to preselect each control, and written by saveHotkeys.
	 */
	protected EditableIcaProfile profile;

	/// Constant used to find localized strings for hotkey names.
	private final static String keyPrefix = "HK_";

	// Layout constants
	protected GridBagLayout layout;
	/**
	 * One constraints object is reused for every cell. GridBagLayout.setConstraints stores a copy,
	 * so changing the fields afterwards does not affect cells that are already placed.
	 */
	protected GridBagConstraints constraints;
	protected Panel panel;
	/**
	 * Labels get a 5-pixel gap on their right, the first choice in a row gets none, and the second
	 * choice gets 5 pixels on its right.
	 */
	protected Insets noInsets = new Insets(0, 0, 0, 0);
	protected Insets labelInsets = new Insets(0, 0, 0, 5);
	protected Insets choiceInsets = new Insets(0, 0, 0, 5);

	/// Maps localized character names to code strings
	protected Hashtable charValues;

	/// Maps localized shift state names to code strings
	protected Hashtable shiftValues;

	// Components for modifying the hotkeys
	private Choice shift2Choice;
	private Choice char2Choice;
	private Choice shift4Choice;
	private Choice char4Choice;
	private Choice shift5Choice;
	private Choice char5Choice;
	private Choice shift6Choice;
	private Choice char6Choice;
	private Choice shift7Choice;
	private Choice char7Choice;
	private Choice shift8Choice;
	private Choice char8Choice;
	private Choice shift9Choice;
	private Choice char9Choice;
	private Choice shift10Choice;
	private Choice char10Choice;

	// Localized strings.
	protected static ResourceBundle messages;



	/// Constructor
	HotkeySettingsPanel(EditableIcaProfile profile)
	{
		this.profile = profile;
		// Both tables must exist before buildComponents runs, because localizeKeys fills them. A
		// subclass override of buildComponents also runs from here, before the subclass
		// constructor body.
		charValues = new Hashtable();
		shiftValues = new Hashtable();
		buildComponents();
	}

   
	/// Create the GUI components for modifying the hotkeys.
	protected void buildComponents()
	{
      this.setLayout(new GridLayout(1, 1));

		// The bundle is a static shared by all instances and is only fetched the first time a
		// panel is built.
		if (messages == null)
			messages = ClientResources.messages;

		// Label arrays are built first, because every createChoice call below adds these labels.
		String[] shifts = localizeKeys(HotkeyOptions.SHIFT_KEYS, shiftValues);
		String[] chars = localizeKeys(HotkeyOptions.CHAR_KEYS, charValues);

		// Each literal is only the fallback code used when the profile has no entry for that key
		// name.
		shift2Choice = createChoice("Hotkey2Shift", "Shift", shifts);
		char2Choice = createChoice("Hotkey2Char", "F3", chars);
		shift4Choice = createChoice("Hotkey4Shift", "Ctrl", shifts);
		char4Choice = createChoice("Hotkey4Char", "F1", chars);
		shift5Choice = createChoice("Hotkey5Shift", "Ctrl", shifts);
		char5Choice = createChoice("Hotkey5Char", "F2", chars);
		shift6Choice = createChoice("Hotkey6Shift", "Alt", shifts);
		char6Choice = createChoice("Hotkey6Char", "F2", chars);
		shift7Choice = createChoice("Hotkey7Shift", "Alt", shifts);
		char7Choice = createChoice("Hotkey7Char", "plus", chars);
		shift8Choice = createChoice("Hotkey8Shift", "Alt", shifts);
		char8Choice = createChoice("Hotkey8Char", "minus", chars);
		shift9Choice = createChoice("Hotkey9Shift", "Ctrl", shifts);
		char9Choice = createChoice("Hotkey9Char", "F3", chars);
		shift10Choice = createChoice("Hotkey10Shift", "Ctrl", shifts);
		char10Choice = createChoice("Hotkey10Char", "F4", chars);

		// addRow uses layout, constraints and panel, so these three must be assigned before the
		// first row is added.
		layout = new GridBagLayout();
		constraints = new GridBagConstraints();
		panel = new Panel(layout);

		Container cont = new Panel(new BorderLayout());
		cont.add("North", new Label(messages.getString("SP_HOTKEYS"), Label.LEFT));
		cont.add("Center", new CellPanel(panel, 2));
      
		// BOTH stretches each cell's component to fill its cell.
		constraints.fill = GridBagConstraints.BOTH;

		// The order of the rows on screen follows the order of these calls.
		addRow(messages.getString("SP_CLOSE_REM"), shift2Choice, char2Choice);
		addRow(messages.getString("SP_CTRL-ALT-DEL"), shift4Choice, char4Choice);
		addRow(messages.getString("SP_CTRL-ESC"), shift5Choice, char5Choice);
		addRow(messages.getString("SP_ALT-ESC"), shift6Choice, char6Choice);
		addRow(messages.getString("SP_ALT-TAB"), shift7Choice, char7Choice);
		addRow(messages.getString("SP_ALT-BACKTAB"), shift8Choice, char8Choice);
		addRow(messages.getString("SP_CTRL-SHIFT-ESC"), shift9Choice, char9Choice);
		addRow(messages.getString("SP_ZL_TOGGLE"), shift10Choice, char10Choice);
		add(cont);
	}


	/// Add a key listener to each choice control
	public void addKeyListener(KeyListener listener)
	{
		// The listener goes only to the sixteen choices, not to the panel itself, because this
		// override does not call the inherited addKeyListener.
		shift2Choice.addKeyListener(listener);
		char2Choice.addKeyListener(listener);
		shift4Choice.addKeyListener(listener);
		char4Choice.addKeyListener(listener);
		shift5Choice.addKeyListener(listener);
		char5Choice.addKeyListener(listener);
		shift6Choice.addKeyListener(listener);
		char6Choice.addKeyListener(listener);
		shift7Choice.addKeyListener(listener);
		char7Choice.addKeyListener(listener);
		shift8Choice.addKeyListener(listener);
		char8Choice.addKeyListener(listener);
		shift9Choice.addKeyListener(listener);
		char9Choice.addKeyListener(listener);
		shift10Choice.addKeyListener(listener);
		char10Choice.addKeyListener(listener);
	}


	/// Create a choice control for this hotkey.
	protected Choice createChoice(String hotkeyName, String defaultValue, String[] labels)
	{
		// The profile stores a key code such as "F3", not a label. The code is localized below so
		// it can be compared with the labels.
		defaultValue = ((IcaProfile) profile).getValue("user", "WFClient", hotkeyName, defaultValue);
		Choice choice = new Choice();

		for (int i = 0; i < labels.length; ++i) {
         String label = labels[i];
         choice.add(label);
         // The comparison ignores case, so a stored "f3" still matches the label of "F3". If
         // several labels match, the last one wins. If none match, the Choice keeps the selection
         // AWT gives to its first added item.
         if (toLocalizedName(defaultValue).equalsIgnoreCase(label))
               choice.select(i);
		}
      return choice;
	}


   
	/// Add a row containing a line label and two choice components.
	protected void addRow(String lineLabel, Choice component1, Choice component2)
	{
		// gridwidth is reset to 1 because the previous row ended with REMAINDER.
		constraints.gridwidth = 1;
		// The weights 2.0, 1.5 and 1.0 share extra width among the label, the first choice and the
		// second choice in the ratio 4:3:2.
		constraints.weightx = 2.0;
		constraints.insets = labelInsets;
		Label lab = new Label(lineLabel, Label.RIGHT);
		panel.add(lab);
		layout.setConstraints(lab, constraints);
		constraints.weightx = 1.5;
		constraints.insets = noInsets;
		panel.add(component1);
		layout.setConstraints(component1, constraints);
		constraints.weightx = 1.0;
		constraints.insets = choiceInsets;
		// REMAINDER makes the second choice the last cell in its row, so the next addRow call
		// starts a new row.
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		panel.add(component2);
		layout.setConstraints(component2, constraints);
	}


	/**
	 * Look up the localized names of the specified keys
	 * and put them into the stringTable, using the
	 * localized string as the key in the stringTable.
	 *
	 * @param keys The array of key identifiers.
	 * @param stringTable The table for the localized strings.
	 * @return An array of the localized strings.
	 */
	protected String[] localizeKeys(String[] keys, Hashtable stringTable)
	{
		// A null array gives null and leaves the table untouched.
		if (keys == null)
			return null;

		String[] labels = new String[keys.length];
		for (int i = 0; i < keys.length; ++i) {
			// Upper-casing with Locale.ENGLISH keeps the resource key independent of the default
			// locale's case rules. For example, "plus" becomes "HK_PLUS".
			String key = keyPrefix + keys[i].toUpperCase(Locale.ENGLISH);
			labels[i] = messages.getString(key);
			// The table is keyed by the localized label, so two codes with the same label leave
			// only the later code.
			stringTable.put(labels[i], keys[i]);
		}
		return labels;
	}


	/// Get the localized label corresponding to the specified key.
	private String toLocalizedName(String name)
	{
		if (name == null)
			return null;
		// A name with no matching HK_ resource makes getString throw MissingResourceException.
		return messages.getString(keyPrefix + name.toUpperCase(Locale.ENGLISH));
	}


	/// Look up the non-localized key in the specified table for this label.
	protected String lookupKey(String label, Hashtable stringTable)
	{
		// A label that is not in the table gives null.
		return (String) stringTable.get(label);
	}


	
	/// Save the hotkeys.
	void saveHotkeys()
	{
		// Each selected label is mapped back to its code through the table that localizeKeys
		// filled for that kind of control.
		profile.setValue("user", "WFClient", "Hotkey2Char", lookupKey(char2Choice.getSelectedItem(), charValues), true);
		profile.setValue("user", "WFClient", "Hotkey2Shift", lookupKey(shift2Choice.getSelectedItem(), shiftValues), true);
		profile.setValue("user", "WFClient", "Hotkey4Char", lookupKey(char4Choice.getSelectedItem(), charValues), true);
		profile.setValue("user", "WFClient", "Hotkey4Shift", lookupKey(shift4Choice.getSelectedItem(), shiftValues), true);
		profile.setValue("user", "WFClient", "Hotkey5Char", lookupKey(char5Choice.getSelectedItem(), charValues), true);
		profile.setValue("user", "WFClient", "Hotkey5Shift", lookupKey(shift5Choice.getSelectedItem(), shiftValues), true);
		profile.setValue("user", "WFClient", "Hotkey6Char", lookupKey(char6Choice.getSelectedItem(), charValues), true);
		profile.setValue("user", "WFClient", "Hotkey6Shift", lookupKey(shift6Choice.getSelectedItem(), shiftValues), true);
		profile.setValue("user", "WFClient", "Hotkey7Char", lookupKey(char7Choice.getSelectedItem(), charValues), true);
		profile.setValue("user", "WFClient", "Hotkey7Shift", lookupKey(shift7Choice.getSelectedItem(), shiftValues), true);
		profile.setValue("user", "WFClient", "Hotkey8Char", lookupKey(char8Choice.getSelectedItem(), charValues), true);
		profile.setValue("user", "WFClient", "Hotkey8Shift", lookupKey(shift8Choice.getSelectedItem(), shiftValues), true);
		profile.setValue("user", "WFClient", "Hotkey9Char", lookupKey(char9Choice.getSelectedItem(), charValues), true);
		profile.setValue("user", "WFClient", "Hotkey9Shift", lookupKey(shift9Choice.getSelectedItem(), shiftValues), true);
		profile.setValue("user", "WFClient", "Hotkey10Char", lookupKey(char10Choice.getSelectedItem(), charValues), true);
		profile.setValue("user", "WFClient", "Hotkey10Shift", lookupKey(shift10Choice.getSelectedItem(), shiftValues), true);
	}


	/// Override the default insets.
	public Insets getInsets()
	{
		// Leaves a 10-pixel margin on every side of the panel.
		return new Insets(10, 10, 10, 10);
	}
}
