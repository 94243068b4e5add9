package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.pn.UI.AWT.customwidgets.TitledPanel;
import com.pelvaro.client.pn.UI.AWT.customwidgets.LabeledCheckPanel;
import com.pelvaro.client.pn.UI.AWT.customwidgets.ValueChangeEvent;
import com.pelvaro.client.pn.UI.AWT.customwidgets.LayoutWrapper;
import com.pelvaro.client.pn.UI.AWT.customwidgets.PageCallback;
import com.pelvaro.client.pn.UI.AWT.customwidgets.ComponentPadding;
import com.pelvaro.client.connections.CustomConnection;
import com.pelvaro.client.help.HelpViewer;
import com.pelvaro.client.connections.ConnectionEntry;
import com.pelvaro.client.widgets.StackLayout;
import com.pelvaro.client.widgets.Anchor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Panel;
import java.text.MessageFormat;
import java.util.Locale;

/**
 * Tabbed properties dialog for an existing custom connection, validating each page as it is left.
 */
final class PropertiesDialog extends ConnectionDialog
implements PageCallback
{
	private LabeledCheckPanel workingDirLabel;
	private static String connectionTab;
	private static String optionsTab;
	private static String loginTab;
	private static String applicationTab;
	
	public PropertiesDialog(ConnectionEntry conn, Component parent)
	{
		super(parent, conn);
		Object[] args = new Object[] {conn.getName()};
		setTitle(MessageFormat.format(WizardDialog.resources.getString("PROPERTIES_TITLE"), args));
		// Tab names are loaded once; onHelp and onAction compare page names against these same
		// strings.
		if (connectionTab == null) {
			connectionTab = WizardDialog.resources.getString("CONNECTION");
			optionsTab = WizardDialog.resources.getString("OPTIONS");
			loginTab = WizardDialog.resources.getString("LOGIN_INFORMATION");
			applicationTab = WizardDialog.resources.getString("APPLICATION");
		}
		setConnectionSettings(((CustomConnection) conn.getConnection()).getConnectionSettings());
		Container container = createPage(this);
		container.add(connectionTab, buildConnectionPage());
		container.add(optionsTab, buildOptionsPage());
		// The login page is only added when the credentials group is shown, so loginTab may never
		// match a page.
		if (!this.credentialsGroup.isHidden()) {
			container.add(loginTab, buildLoginPage());
		}
		container.add(applicationTab, buildApplicationPage());
		pack();
		setResizable(false);
		setVisible(true);
	}
	
	private Component buildConnectionPage() {
		Container connectionPage = new Panel();
		connectionPage.setLayout(new BorderLayout());
		connectionPage.add(BorderLayout.NORTH, new LabeledCheckPanel(
			networkChoice, WizardDialog.resources.getString("CONNECTION_TYPE")));
		Container settingsPanel = new Panel(
			new StackLayout(Anchor.FILL, Anchor.RIGHT));
		settingsPanel.add(new LabeledCheckPanel(
			protocolField, WizardDialog.resources.getString("NETWORK_PROTOCOL")));
		settingsPanel.add(serverTypePanel);
		connectionPage.add(BorderLayout.CENTER, settingsPanel);
		SocksProxyPanel socksPanel = new SocksProxyPanel(proxyUserField, proxyPasswordField, socksCheck);
		LayoutWrapper proxyFrame = new TitledPanel(
			socksPanel, WizardDialog.resources.getString("SOCKS_GROUP"));
		proxyFrame.setDecoration(new ComponentPadding(null, 0));
		connectionPage.add(BorderLayout.SOUTH, proxyFrame);
		return connectionPage;
	}
	
	private Component buildOptionsPage() {
		Container optionsPage = new Panel(new BorderLayout());
		Container topPanel = new Panel(
			new StackLayout(Anchor.LEFT, Anchor.TOP));
		topPanel.add(compressionCheck);
		topPanel.add(queueEventsCheck);
		optionsPage.add(BorderLayout.NORTH, topPanel);			
		
		Container bottomPanel = new Panel(
			new StackLayout(Anchor.FILL, Anchor.TOP));
		bottomPanel.add(soundOption);
		Container winGroup = new Panel(
			new StackLayout(Anchor.FILL, Anchor.TOP));
		LayoutWrapper framePanel = new TitledPanel(
			winGroup, WizardDialog.resources.getString("WINDOW_PROPERTIES"));
		framePanel.setDecoration(new ComponentPadding(null, 0));
		winGroup.add(colorsOption);
		winGroup.add(useDefaultWinSizeCheck);
		bottomPanel.add(framePanel);
		
		optionsPage.add(BorderLayout.SOUTH, bottomPanel);
		return optionsPage;
	}
	
	private Component buildLoginPage() {
		return credentialsGroup;
	}
	
	private Component buildApplicationPage() {
		Container appPage = new Panel(
			new StackLayout(Anchor.FILL, Anchor.TOP));
		appPage.add(new LabeledCheckPanel(
			applicationField, WizardDialog.resources.getString("APPLICATION")));
		workingDirLabel = new LabeledCheckPanel(
			workingDirField, WizardDialog.resources.getString("WORKING_DIRECTORY"));
		appPage.add(workingDirLabel);
		return appPage;
	}
	
	protected void updateFieldState() {
		super.updateFieldState();
		// Server connections take the application name from the server, so the field is locked.
		if (serverTypePanel.isServer()) {
			applicationField.setEditable(false);
			applicationField.setEnabled(false);
			return;
		}
		applicationField.setEditable(true);
		applicationField.setEnabled(true);
	}
	
	protected void onHelp() {
		String helpPage = getPageValue();
		Locale locale = getLocale();
		if (helpPage.equals(connectionTab)) {
			HelpViewer.showHelp("pnh00140.htm", locale);
			return;
		}
		if (helpPage.equals(optionsTab)) {
			HelpViewer.showHelp("pnh00061.htm", locale);
			return;
		}
		if (helpPage.equals(loginTab)) {
			HelpViewer.showHelp("pnh00063.htm", locale);
			return;
		}
		if (helpPage.equals(applicationTab)) {
			HelpViewer.showHelp("pnh00062.htm", locale);
		}
	}
	
	// interface implementation routines
	public void onAction(ValueChangeEvent value) {
		String pageName = value.getFromName();
		String errorMsg = null;
		// Page names are compared with the localized tab titles, so both must come from the same
		// resources.
		if (connectionTab.equals(pageName)) {
			if (errorMsg == null) {
				errorMsg = validateConnection();
			}
			// server: update default application path
			if (serverTypePanel.isServer() && applicationField.isEditable()) {
				applicationField.setText(nameChooser.getServerName());
				applicationField.setEditable(false);
				applicationField.setEnabled(false);
				workingDirLabel.setVisible(false);
			}
			// default application path: go find new default
			if (!serverTypePanel.isServer() && !applicationField.isEditable()) {
				String appPath = entrySettings.getDefaultApplication();
				if (appPath.startsWith("#")) {
					appPath = "";
				}
				applicationField.setText(appPath);
				applicationField.setEditable(true);
				applicationField.setEnabled(true);
				workingDirField.setText("");
				workingDirLabel.setVisible(true);
			}
			// SOCKS: check input
			if (socksCheck.getState()) {
				if (errorMsg == null) {
					errorMsg = validateProxyUser();
				}
				if (errorMsg == null) {
					errorMsg = validateProxyPassword();
				}
			}			
		} else if (optionsTab.equals(pageName)) {
			if (errorMsg == null) {
				errorMsg = validateInput();
			}
		}
		if (errorMsg != null) {
			showMessage(errorMsg);
			// Consuming the event keeps the user on the page with the error.
			value.consume();
		}
	}
	public void onCancelAction(ValueChangeEvent value) {
		// nothing special here
	}
	
	protected void loadSettingsInto()
	{
		// Edits go to a copy so the entry's settings stay unchanged until saved.
		editedSettings = entrySettings.copySettings();
	}
}
