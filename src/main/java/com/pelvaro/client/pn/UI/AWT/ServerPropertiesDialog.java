/*
 * Read-only dialog showing the application settings a server supplies for one `ServerEntry`. The
 * constructor titles the dialog with the entry's name, caches shared strings, and builds a page
 * whose labels are filled by `refreshValues`. Each `...Text` method turns one `ServerSettings`
 * code into localized text. Bits of the attributes value either append a "minimum required" suffix
 * or choose the enabled/disabled status. Cancel is hidden, and Help opens a topic only for the
 * settings page.
 */
package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.module.vd.ProgramNeighborhood.ServerSettings;
import com.pelvaro.client.module.vd.ProgramNeighborhood.ServerEntry;
import com.pelvaro.client.pn.UI.AWT.customwidgets.TitledPanel;
import com.pelvaro.client.pn.UI.AWT.customwidgets.LayoutWrapper;
import com.pelvaro.client.pn.UI.AWT.customwidgets.ComponentPadding;
import com.pelvaro.client.pn.UI.AWT.customwidgets.LayoutConstants;
import com.pelvaro.client.help.HelpViewer;
import com.pelvaro.client.widgets.StackLayout;
import com.pelvaro.client.widgets.MultiParagraphCanvas;
import com.pelvaro.client.widgets.Anchor;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.text.MessageFormat;

final class ServerPropertiesDialog extends WizardDialog
{
	/**
	 * Construct a ServerPropertiesDialog.
	 */
	public ServerPropertiesDialog(ServerEntry serverEntry, Component parent)
	{
		super(parent);
		// `MessageFormat` takes an `Object[]`, and the entry name fills placeholder {0} of the
		// title.
		Object[] nameArray = new Object[1];
		nameArray[0] = serverEntry.getName();
		setTitle(MessageFormat.format(resources.getString("PROPERTIES_TITLE"), nameArray));
		// `enabledText` is the flag for all three static strings, which are filled on the first
		// construction.
		if (enabledText == null)
		{
			enabledText  = resources.getString("ENABLED");
			disabledText = resources.getString("DISABLED");
			// The leading space separates the suffix from the value it is appended to.
			minimumSuffix = new StringBuffer(" ").append(resources.getString("MINIMUM_REQUIRED")).toString();
		}
		soundLabel.setText(new StringBuffer(resources.getString("SOUND")).append(":  ").toString());
		videoLabel.setText(new StringBuffer(resources.getString("VIDEO")).append(":  ").toString());
		encryptionLabel.setText(new StringBuffer(resources.getString("ENCRYPTION_LEVEL")).append(":  ").toString());
		colorsLabel.setText(new StringBuffer(resources.getString("WINDOW_COLORS")).append(":  ").toString());
		windowSizeLabel.setText(new StringBuffer(resources.getString("WINDOW_SIZE")).append(":  ").toString());

		serverEntry_ = serverEntry;
		serverSettings_ = serverEntry.getServerSettings();
		Container page = createPage();
		refreshValues();
		page.add(resources.getString("SERVER_APPLICATION_SETTINGS"), createApplicationPanel());

		// Hidden because the dialog only displays values, so OK alone closes it.
		cancelButton.setVisible(false);

		// Packs to preferred size before locking the size and showing the dialog.
		pack();
		setResizable(false);
		setVisible(true);
	} // ServerPropertiesDialog()


	private Component createApplicationPanel()
	{
		Container container = new Panel(new StackLayout(Anchor.FILL, Anchor.TOP));
		container.add(new MultiParagraphCanvas(resources.getString("SERVER_PROPERTIES_DESCRIPTION")));

		// Zero rows with two columns allows any number of rows, so each label/value pair added in
		// order forms one row.
		Container cInfo = new Panel(new GridLayout(0, 2));
		cInfo.add(soundLabel);
		cInfo.add(soundValue);
		cInfo.add(videoLabel);
		cInfo.add(videoValue);
		cInfo.add(encryptionLabel);
		cInfo.add(encryptionValue);
		cInfo.add(colorsLabel);
		cInfo.add(colorsValue);
		cInfo.add(windowSizeLabel);
		cInfo.add(windowSizeValue);
		LayoutWrapper wrapper = new TitledPanel(cInfo, resources.getString("APPLICATION_SETTINGS_FROM_SERVER"));
		wrapper.setPadding(new ComponentPadding(null, LayoutConstants.IN, 0, 0, 0, 0, 0));
		container.add(wrapper);

		// Single-column grid holding only the status label.
		cInfo = new Panel(new GridLayout(0, 1));
		wrapper = new TitledPanel(cInfo, 2, 20, resources.getString("APPLICATION_STATUS"));
		wrapper.setPadding(new ComponentPadding(null, LayoutConstants.IN, 0, 0, 0, 0, 0));
		cInfo.add(statusValue);
		container.add(wrapper);
		return container;
	}

	
	private void refreshValues()
	{
		soundValue.setText(soundText());
		videoValue.setText(videoText());
		encryptionValue.setText(encryptionText());
		colorsValue.setText(colorsText());
		windowSizeValue.setText(windowSizeText());
		// A clear 0x01 bit shows the enabled text, and a set bit shows the disabled text.
		statusValue.setText((serverSettings_.getAttributes() & 0x01) == 0 ? enabledText : disabledText);
	}

	private String soundText()
	{
		int value = serverSettings_.getSoundType();
		// Attribute bit 0x02 marks sound as a minimum; video uses 0x04 and encryption 0x08. For
		// example, attributes 0x0A append the suffix to sound and encryption but not video, and
		// status shows enabled because 0x01 is clear.
		boolean minimum = (serverSettings_.getAttributes() & 0x02) == 0 ? false : true;
		String strValue;

		switch (value)
		{
			case 0:
				strValue = disabledText;
				break;

			case 1:
				strValue = enabledText;
				break;

			// Any code other than 0 or 1 is shown as invalid, and the minimum suffix is still
			// appended.
			default:
				strValue = resources.getString("INVALID_SETTING");
		}
		if (minimum)
			strValue = new StringBuffer(strValue).append(minimumSuffix).toString();
		return strValue;
	}

	
	private String videoText()
	{
		int value = serverSettings_.getVideoType();
		boolean minimum = (serverSettings_.getAttributes() & 0x04) == 0 ? false : true;
		String strValue;

		switch (value)
		{
			case 0:
				strValue = disabledText;
				break;

			case 1:
				strValue = enabledText;
				break;

			default:
				strValue = resources.getString("INVALID_SETTING");
		}
		if (minimum)
			strValue = new StringBuffer(strValue).append(minimumSuffix).toString();
		return strValue;
	}

	
	private String encryptionText()
	{
		int value = serverSettings_.getEncryptLevel();
		boolean minimum = (serverSettings_.getAttributes() & 0x08) == 0 ? false : true;
		String strValue;

		switch (value)
		{
			case 0:
				strValue = resources.getString("NONE");
				break;

			case 1:
				strValue = resources.getString("BASIC");
				break;

			default:
				strValue = resources.getString("INVALID_SETTING");
		}
		if (minimum)
			strValue = new StringBuffer(strValue).append(minimumSuffix).toString();
		return strValue;
	}

	
	private String colorsText()
	{
		// Only codes 1 and 2 are recognized; any other code falls through to the invalid text.
		switch (serverSettings_.getWinColor())
		{
			case 1: return resources.getString("16_COLORS");
			case 2: return resources.getString("256_COLORS");
		}
		return resources.getString("INVALID_SETTING");
	}

	
	private String windowSizeText()
	{
		switch (serverSettings_.getWinType())
		{
			case 1: return resources.getString("640x480");
			case 2: return resources.getString("800x600");
			case 3: return resources.getString("1024x768");
			case 4: return resources.getString("1280x1024");
			// Builds width, a space, the separator text, then height with no space before it;
			// width 1024 and height 768 give "1024 " + separator + "768".
			case 5:
				return new StringBuffer().append(serverSettings_.getWinWidth()).append(" ").append(resources.getString("DIMENSION_SEPARATOR")).append(serverSettings_.getWinHeight()).toString();
			// Scale 75 gives "75 " followed by the percent-of-screen text.
			case 6:
				return new StringBuffer().append(serverSettings_.getWinScale()).append(" ").append(resources.getString("PERCENT_OF_SCREEN_SIZE")).toString();
			case 7: return resources.getString("FULLSCREEN");
		}
		return resources.getString("INVALID_SETTING");
	}


	/**
	 * Handle the Help button.
	 */
	protected void onHelp()
	{
		// The page value is compared with the same resource string used as the page key in the
		// constructor. A null page or any other page shows no help.
		String page = getPageValue();
		if (page != null && page.equals(resources.getString("SERVER_APPLICATION_SETTINGS")))
			HelpViewer.showHelp("pnh00153.htm", getLocale());
	}


	private final ServerEntry serverEntry_;
	private final ServerSettings serverSettings_;

	static private String enabledText;
	static private String disabledText;
	static private String minimumSuffix;

	/**
	 * Right-aligned labels beside left-aligned values make each pair meet at the column boundary.
	 */
	private Label soundLabel		= new Label("", Label.RIGHT);
	private Label videoLabel		= new Label("", Label.RIGHT);
	private Label encryptionLabel	= new Label("", Label.RIGHT);
	private Label colorsLabel		= new Label("", Label.RIGHT);
	private Label windowSizeLabel	= new Label("", Label.RIGHT);

	private Label soundValue		= new Label("", Label.LEFT);
	private Label videoValue		= new Label("", Label.LEFT);
	private Label encryptionValue	= new Label("", Label.LEFT);
	private Label colorsValue		= new Label("", Label.LEFT);
	private Label windowSizeValue	= new Label("", Label.LEFT);
	private Label statusValue		= new Label("", Label.CENTER);
}
