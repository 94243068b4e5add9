/*
 * Builds a tabbed properties dialog for a CustomIcaConnection, titled with the connection's name
 * and filled from fields held by the parent class. The connection, options and application pages
 * are always added; the login page is added only when the credentials group is writable. Tab
 * labels are loaded once into static strings and serve as the keys for choosing help pages and for
 * choosing which page to validate. When the user leaves a page, changing validates it, and any
 * error shows a message and consumes the event.
 */
package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.pn.UI.AWT.customwidgets.TitledPanel;
import com.pelvaro.client.pn.UI.AWT.customwidgets.LabeledCheckPanel;
import com.pelvaro.client.Ui.settings.widgets.ValueChangeEvent;
import com.pelvaro.client.pn.UI.AWT.customwidgets.LayoutWrapper;
import com.pelvaro.client.Ui.settings.widgets.ChangeListener;
import com.pelvaro.client.pn.UI.AWT.customwidgets.ComponentPadding;
import com.pelvaro.client.connections.CustomConnection;
import com.pelvaro.client.help.HelpViewer;
import com.pelvaro.client.connections.CustomIcaConnection;
import com.pelvaro.client.module.transport.SOCKS.SocksConfig;
import com.pelvaro.client.widgets.StackLayout;
import com.pelvaro.client.widgets.Anchor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Panel;
import java.text.MessageFormat;
import java.util.Locale;

final class PropertiesDialog extends AbstractCustomConnPanel
implements ChangeListener
{
	private LabeledCheckPanel workingDirLabel;
	/**
	 * These static labels are filled on the first construction only; the single null check on
	 * connectionTab guards all four.
	 */
	private static String connectionTab;
	private static String optionsTab;
	private static String loginTab;
	private static String applicationTab;
	
	public PropertiesDialog(CustomIcaConnection conn, Component parent)
	{
		super(parent, conn);
		Object[] args = new Object[] {conn.getName()};
		setTitle(MessageFormat.format(WizardDialog.resources.getString("PROPERTIES_TITLE"), args));
		if (connectionTab == null) {
			connectionTab = WizardDialog.resources.getString("CONNECTION");
			optionsTab = WizardDialog.resources.getString("OPTIONS");
			loginTab = WizardDialog.resources.getString("LOGIN_INFORMATION");
			applicationTab = WizardDialog.resources.getString("APPLICATION");
		}
		// The connection's parent is cast to CustomConnection, and its effective TCP browser
		// addresses become the address list.
		setAddressList(((CustomConnection) conn.getParent()).getEffectiveTcpBrowserAddresses());
		Container container = createPage(this);
		container.add(connectionTab, buildConnectionPage());
		container.add(optionsTab, buildOptionsPage());
		// With read-only credentials the login tab is never added, so loginTab never names the
		// current page for that dialog.
		if (!this.credentialsGroup.isReadOnly()) {
			container.add(loginTab, buildLoginPage());
		}
		container.add(applicationTab, buildApplicationPage());
		pack();
		setResizable(false);
		// The constructor packs the dialog and then shows it, so building a dialog is enough to
		// display it.
		setVisible(true);
	}
	
	private Component buildConnectionPage() {
		Container connectionPage = new Panel();
		connectionPage.setLayout(new BorderLayout());
		connectionPage.add(BorderLayout.NORTH, new LabeledCheckPanel(
			networkChoice, WizardDialog.resources.getString("CONNECTION_TYPE")));
		Container settingsPanel = new Panel(
			new StackLayout(Anchor.FILL, Anchor.TOP));
		settingsPanel.add(new LabeledCheckPanel(
			protocolField, WizardDialog.resources.getString("NETWORK_PROTOCOL")));
		settingsPanel.add(addressField);
		connectionPage.add(BorderLayout.CENTER, settingsPanel);
		// The SOCKS panel gets the proxy user, password and checkbox fields and sits at the bottom
		// of the connection page under a titled frame.
		SocksProxyPanel socksPanel = new SocksProxyPanel(proxyUserField, proxyPasswordField, socksCheck);
		LayoutWrapper proxyFrame = new TitledPanel(
			socksPanel, WizardDialog.resources.getString("SOCKS_GROUP"));
		proxyFrame.setPadding(new ComponentPadding(null, 0));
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
		framePanel.setPadding(new ComponentPadding(null, 0));
		winGroup.add(colorsOption);
		winGroup.add(sizeOption);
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
		// On this page proxyHostField holds the application path and proxyPortField holds the
		// working directory, as their labels show.
		appPage.add(new LabeledCheckPanel(
			proxyHostField, WizardDialog.resources.getString("APPLICATION")));
		// Kept in a field so changing can hide or show the working-directory row.
		workingDirLabel = new LabeledCheckPanel(
			proxyPortField, WizardDialog.resources.getString("WORKING_DIRECTORY"));
		appPage.add(workingDirLabel);
		return appPage;
	}
	
	protected void populateFields() {
		super.populateFields();
		// A published application names its own program, so the field is locked.
		if (addressField.isPublishedApp()) {
			proxyHostField.setEditable(false);
			proxyHostField.setEnabled(false);
			return;
		}
		// A connection that is not a published application gets an editable, enabled application
		// field.
		proxyHostField.setEditable(true);
		proxyHostField.setEnabled(true);
	}
	
	protected void onHelp() {
		// getPageValue gives the label of the current page, which is compared with each cached tab
		// name; a label that matches none shows no help.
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
	public void changing(ValueChangeEvent value) {
		// getOldLabel names the page being left. Only the connection and options pages are
		// validated, and each check after the first runs only while errorMsg is still null, so the
		// first error found is the one shown.
		String pageName = value.getOldLabel();
		String errorMsg = null;
		if (connectionTab.equals(pageName)) {
			// errorMsg is still null here, so validateAddress always runs for the connection page.
			if (errorMsg == null) {
				errorMsg = validateAddress();
			}
			// published application: its name is the application path
			if (addressField.isPublishedApp() && proxyHostField.isEditable()) {
				// The name from nameChooser becomes the application path. The isEditable test lets
				// this branch run only while the field is still unlocked.
				proxyHostField.setText(nameChooser.getValue());
				proxyHostField.setEditable(false);
				proxyHostField.setEnabled(false);
				workingDirLabel.setVisible(false);
			}
			// default application path: go find new default
			if (!addressField.isPublishedApp() && !proxyHostField.isEditable()) {
				// Leaving published mode restores the saved initial program, except that a value
				// starting with '#' is cleared; for example, "#X" becomes "". The working
				// directory is emptied.
				String appPath = appSettings.getInitialProgram();
				if (appPath.startsWith("#")) {
					appPath = "";
				}
				proxyHostField.setText(appPath);
				proxyHostField.setEditable(true);
				proxyHostField.setEnabled(true);
				proxyPortField.setText("");
				workingDirLabel.setVisible(true);
			}
			// SOCKS: check input
			if (socksCheck.getState()) {
				// Proxy host and port are checked only while the SOCKS checkbox is ticked and no
				// earlier error exists.
				if (errorMsg == null) {
					errorMsg = validateProxyHost();
				}
				if (errorMsg == null) {
					errorMsg = validateProxyPort();
				}
			}			
		} else if (optionsTab.equals(pageName)) {
			if (errorMsg == null) {
				errorMsg = validateInput();
			}
		}
		// The event is consumed only when some check failed; with no error it is left untouched.
		if (errorMsg != null) {
			showMessage(errorMsg);
			value.consume();
		}
	}
	public void changed(ValueChangeEvent value) {
		// nothing special here
	}
	
	protected void copyProxySettings()
	{
		// The cast is needed because clone returns Object; the dialog's proxy settings become a
		// clone of the connection's SOCKS settings.
		proxySettings = (SocksConfig) appSettings.getSocksSettings().clone();
	}
}
