/*
 * Abstract wizard page that builds the shared connection-setting widgets and maps choice
 * selections to integer codes. Each list choice has a pair of parallel static tables: display
 * names fill the Choice in order, and the matching values array turns the selected index into a
 * code. The tables and the cached error messages are shared by all instances and filled on first
 * use from `resources`. Subclasses supply the group name used by the check panels and
 * `saveSettings`. `onOk` calls `saveSettings` only after the page view lets the current page be
 * left. `validateInput` checks only the custom window-size fields.
 */
package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.pn.UI.AWT.customwidgets.LabeledCheckPanel;
import com.pelvaro.client.pn.UI.AWT.customwidgets.NameChooser;
import com.pelvaro.client.pn.UI.AWT.customwidgets.LayoutWrapper;
import com.pelvaro.client.pn.UI.AWT.customwidgets.ComponentPadding;
import com.pelvaro.client.pn.UI.AWT.customwidgets.NamedChoice;

import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.TextField;
import java.text.MessageFormat;

abstract class ConnectionSettingsPage extends WizardDialog
{
	ConnectionSettingsPage(Component methodPage)
	{
		super(methodPage);
		// `getGroupName` is abstract and is called from this constructor, so a subclass's version
		// runs before that subclass's own field initializers have run.
		groupName = getGroupName();
		// `networkNames` acts as the flag for all four static tables, since they are filled
		// together in this block.
		if (networkNames == null)
		{
			networkNames = new String[2];
			networkNames[0] = resources.getString("LOCAL_AREA_NETWORK");
			networkNames[1] = resources.getString("WIDE_AREA_NETWORK");

			// Parallel to `networkNames`: the item at index 0 maps to code 1, and index 1 maps to
			// code 2.
			networkValues = new int[2];
			networkValues[0] = 1;
			networkValues[1] = 2;

			// The color-depth list has a single entry, so `getColorsValue` always yields 2
			// whenever that entry is selected.
			colorDepthNames = new String[1];
			colorDepthNames[0] = resources.getString("256_COLORS");

			colorDepthValues = new int[1];
			colorDepthValues[0] = 2;
		}

		nameChooser = new NameChooser(resources.getString("ENTER_A_NAME"), resources.getString("CHOOSE_FROM_LIST"));
		compressionCheck.setLabel(resources.getString("USE_DATA_COMPRESSION"));
		queueEventsCheck.setLabel(resources.getString("QUEUE_EVENTS"));

		soundOption = new LabeledCheckPanel(null, resources.getString("ENABLE_SOUND"), false, groupName, true);
		colorsOption = new LabeledCheckPanel(colorsChoice, resources.getString("WINDOW_COLORS"), true, groupName);
		sizeOption = new LabeledCheckPanel(sizeSettings, resources.getString("WINDOW_SIZE"), true, groupName);

		savePasswordCheck = new Checkbox(resources.getString("SAVE_PASSWORD"));
		credentialsGroup = new CredentialsFields(userField, passwordField, domainField, savePasswordCheck);

		socksCheck.setLabel(resources.getString("SOCKS_CHECK"));

		// Items are added in table order, so the Choice index `i` lines up with `networkValues[i]`
		// for the getter and setter.
		addItems(networkChoice, networkNames);


		addItems(colorsChoice, colorDepthNames);

		protocolField.setText(resources.getString("TCPIP"));
		protocolField.setEditable(false);

		// The echo character hides typed password characters in the field.
		passwordField.setEchoChar('*');

		// Register this dialog as key listener of the input controls
		hostField.addKeyListener(this);
		networkChoice.addKeyListener(this);
		protocolField.addKeyListener(this);
		keyboardPanel.addKeyListener(this);
		nameChooser.addKeyListener(this);
		compressionCheck.addKeyListener(this);
		soundOption.addKeyListener(this);
		colorsOption.addKeyListener(this);
		sizeOption.addKeyListener(this);
		userField.addKeyListener(this);
		passwordField.addKeyListener(this);
		domainField.addKeyListener(this);
		savePasswordCheck.addKeyListener(this);
		proxyHostField.addKeyListener(this);
		proxyPortField.addKeyListener(this);
	} // ConnectionSettingsPage()


	abstract protected String getGroupName();

	abstract protected void saveSettings();

	/**
	 * Appends in array order so that item positions match the parallel values arrays.
	 */
	static private void addItems(Choice choice, String[] items)
	{
		for (int i = 0; i < items.length; i++)
			choice.add(items[i]);
	}


	/**
	 * @return true if str contains any of the characters listed in chars.
	 */
	static protected boolean containsAny(String str, char[] chars)
	{
		// Returns on the first character found; an empty `chars` array gives false.
		for (int i = 0; i < chars.length; i++)
			if (str.indexOf(chars[i]) >= 0)
				return true;
		return false;
	}


	/**
	 * Boxes each int so that `MessageFormat` can take the range as arguments; for example, {1,
	 * 32767} fills placeholders {0} and {1}.
	 */
	private static Integer[] toIntegerArray(int[] ints)
	{
		Integer[] result = new Integer[ints.length];
		for (int i = 0; i < ints.length; i++)
			result[i] = new Integer(ints[i]);
		return result;
	}
	

	/**
	 * Validates fields related to window size.  If the window size is
	 * valid, this returns null.  Otherwise, returns an error message.
	 */
	protected String validateInput()
	{
		// If default size is OK, assume all is OK
		if (sizeOption.isCheckBoxState())
			return null;

		// `widthError` stands in as the flag for all three messages, which are formatted once and
		// then shared statically.
		if (widthError == null)
		{
			widthError =
					MessageFormat.format(resources.getString("ICA_WIZ_CUSTOM_WIDTH_ERROR"), toIntegerArray(widthRange));
			heightError =
					MessageFormat.format(resources.getString("ICA_WIZ_CUSTOM_HEIGHT_ERROR"), toIntegerArray(heightRange));
			percentError =
					MessageFormat.format(resources.getString("ICA_WIZ_PERCENT_ERROR"), toIntegerArray(percentRange));
		}

		// Now check window size if necessary
		switch(sizeSettings.getSelectedMode()) {
			// Custom mode checks width first and then height, returning the first failure. For
			// example, width "0" is below 1 and gives `widthError`, and "abc" fails parsing and
			// gives the same message. Height is only checked once width passes.
			case 5:
			{	// Custom width
				try
				{
					int width = Integer.parseInt(sizeSettings.getWidthText());
					if (width < widthRange[0] || width > widthRange[1])
						return widthError;
				}
				catch(NumberFormatException ex)
				{
					return widthError;
				}

				// Custom height
				try
				{
					int height = Integer.parseInt(sizeSettings.getHeightText());
					if (height < heightRange[0] || height > heightRange[1])
						return heightError;
				}
				catch(NumberFormatException ex)
				{
					return heightError;
				}
			}
			break;
			// Percent mode accepts 1 through 100, so "150" or an empty field returns
			// `percentError`.
			case 6:
			{
				try
				{
					int percent = Integer.parseInt(sizeSettings.getPercentText());
					if (percent < percentRange[0] || percent > percentRange[1])
						return percentError;
				}
				catch(NumberFormatException ex)
				{
					return percentError;
				}
			}
			break;
			// Other size modes have no text fields to check.
			default:
			break;
		} // switch

		return null; // OK
	}


	/**
	 * Send notice to save settings to our profile.
	 */
	protected void onOk()
	{
		// A null `pageView` skips the leave check. `saveSettings` runs before the base OK handling
		// so the subclass writes its settings first.
		if (pageView == null || pageView.canLeaveCurrent())
		{
			saveSettings();
			super.onOk();
		}
	}


	protected static Component wrapInPanel(Component component)
	{
		LayoutWrapper panel = new LayoutWrapper(component, 2, 4);
		panel.setPadding(new ComponentPadding(null, 0));
		return panel;
	}


	/**
	 * Selects the first index whose value matches. If nothing matches, the current selection is
	 * left unchanged.
	 */
	private static void selectIntValue(Choice choice, int value, int[] values)
	{
		for (int i = 0; i < values.length; i++)
			if (values[i] == value)
			{
				choice.select(i);
				break;
			}
	}


	/**
	 * The selected index is used directly as the table index, so the Choice items must stay in
	 * step with `networkValues`.
	 */
	final int getNetworkValue()
	{
		return networkValues[networkChoice.getSelectedIndex()];
	}

	final void setNetworkValue(int value)
	{
		selectIntValue(networkChoice, value, networkValues);
	}

	final int getDefaultAccess()
	{
		return 1;
	}

	/**
	 * Gives 3 when the panel's second checkbox is checked and 0 otherwise.
	 */
	final int getSoundValue()
	{
		return soundOption.isSecondCheckBoxState() ? 3 : 0;
	}

	final int getEncryptionValue()
	{
		return 1;
	}

	final void setEncryptionValue(int value)
	{
	}

	final int getColorsValue()
	{
		return colorDepthValues[colorsChoice.getSelectedIndex()];
	}

	final void setColorsValue(int value)
	{
		selectIntValue(colorsChoice, value, colorDepthValues);
	}

	/**
	 * Set once in the constructor from the subclass's `getGroupName`.
	 */
	final String groupName;

	protected TextField hostField = new TextField();
	protected Choice networkChoice = new NamedChoice();

	protected TextField protocolField = new TextField();

	protected KeyboardInput keyboardPanel = new KeyboardInput();

	protected NameChooser nameChooser;
	/**
	 * These static tables are shared by every instance and filled by the first constructor call.
	 */
	private static String[] networkNames;
	private static int[] networkValues;
	private static String[] serverNames;
	private static int[] serverValues;
	protected Checkbox compressionCheck = new Checkbox(null, true);
	protected Checkbox queueEventsCheck = new Checkbox();
	protected LabeledCheckPanel soundOption;

	protected Choice colorsChoice = new NamedChoice();
	protected LabeledCheckPanel colorsOption;

	protected ResolutionPanel sizeSettings = new ResolutionPanel();
	protected LabeledCheckPanel sizeOption;

	private static String[] colorNames;
	private static int[] colorValues;

	private static String[] sizeNames;
	private static int[] sizeValues;

	private static String[] colorDepthNames;
	private static int[] colorDepthValues;

	/**
	 * Column width used for the user, password and domain fields.
	 */
	private static final int fieldColumns = 32;

	protected TextField userField = new TextField(fieldColumns);
	protected TextField passwordField = new TextField(fieldColumns);
	protected TextField domainField = new TextField(fieldColumns);
	protected Checkbox savePasswordCheck;
	protected CredentialsFields credentialsGroup;

	protected TextField proxyHostField = new TextField();
	protected TextField proxyPortField = new TextField();
	protected Checkbox socksCheck = new Checkbox();

	protected TextField proxyUserField = new TextField();
	protected TextField proxyPasswordField = new TextField();

	// Range constraints for custom resolution fields
	private static final int[] heightRange = {1, 32767};
	/**
	 * `widthRange` refers to the same array as `heightRange`, so both are 1 to 32767 and a change
	 * to one changes the other.
	 */
	private static final int[] widthRange = heightRange;
	private static final int[] percentRange = {1, 100};

	/**
	 * These messages are built lazily by `validateInput` from the ranges above.
	 */
	private static String widthError;
	private static String heightError;
	private static String percentError;
}
