/*
 * Builds the connection center's main AWT panel, with a session tree in the center and three
 * button groups on the east side. attachListeners() creates a SessionNode for each connection and
 * hooks four listeners that keep the tree and the buttons in step with that session. A settings
 * button appears only when the static reflection lookup found a showInstance method and the
 * profile allows the button. Static accessors at the end give other classes in the package access
 * to private members.
 */
package com.pelvaro.client.Ui.conncenter;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.SystemColor;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.ResourceBundle;

public class ConnectionPanel extends Panel {
	//host for the properties window
	com.pelvaro.client.widgets.WindowHost centerWidget;
	private com.pelvaro.client.icaprofile.l profile;

	//session panel
	Button disconnectButton;
	Button fullscreenButton;
	Button propertiesButton;
	Button logoffButton;

	//application panel
	Button terminateButton;

	//help/setting panel
	Button helpButton;
	Button settingsButton;
	/**
	 * Both are resolved once when the class loads; null means the settings button is never
	 * created.
	 */
	private static Class settingsClass;
	private static Method showInstanceMethod;
	static {
		initReflection();
	}

	//sessiontree panel
	com.pelvaro.client.widgets.conncenter.tree.TreeView sessionTree;
	Image connectionsIcon;
	Image serverIcon;
	Image serverSslIcon;
	Image seamlessIcon;
	Image seamlessSslIcon;

	ResourceBundle labels;
	ResourceBundle hotkeys;
	private static final String HOTKEY_PREFIX = "HK_";

	/**
	 * The class is chosen by JVM type; any Exception or ClassFormatError leaves both fields null.
	 */
	private static void initReflection() {
		try {
			if (com.pelvaro.client.ClientEnvironment.isLegacyJvm())
				settingsClass = Class.forName("com.pelvaro.client.Ui.settings.b");
			else
				settingsClass = Class.forName("com.pelvaro.client.Ui.j2settings.t");

			Class comp = Class.forName("java.awt.Component");
			Class icaProfile = Class.forName("com.pelvaro.client.icaprofile.l");
			// Looks for showInstance(Component, profile) on the chosen class.
			showInstanceMethod = settingsClass.getMethod("showInstance", new Class[] { comp, icaProfile });
		} catch (Exception e) {
			settingsClass = null;
			showInstanceMethod = null;
		} catch (ClassFormatError e) {
			settingsClass = null;
			showInstanceMethod = null;
		}
	}

//*******************************************************
//*******************************************************
//*                                                     *
//*                  ConstuctionModule                  *
//*                                                     *
//*******************************************************
//*******************************************************

	public ConnectionPanel(com.pelvaro.client.widgets.WindowHost centerWidget, com.pelvaro.client.icaprofile.l profile) {
		this.centerWidget = centerWidget;
		this.profile = profile;
		// The bundles are read from Resources at construction time, so the locale must already be
		// loaded.
		labels = com.pelvaro.client.Resources.labels;	
		hotkeys = com.pelvaro.client.Resources.hotkeys;	
		// Builds every button and the tree, so the icons and buttons exist before
		// attachListeners() or applyButtonStates() can run.
		initLayout();
	}

	//set besides this panel insets values 
	public Insets getInsets() {
		// Gives a fixed margin of 6 pixels on every side.
		return new Insets(6, 6, 6, 6);
	}

	//set listeners for session
	public void attachListeners(com.pelvaro.client.session.Connection session) {
		String sessionName = session.getName();
		// Uses the icons loaded in createTreePanel().
		SessionNode node = new SessionNode(sessionName, this.serverIcon, this.serverSslIcon, this.seamlessIcon, this.seamlessSslIcon, session);

		// The same node is shared by the node listener and the application listener.
		session.addListener(new SessionNodeListener(this, node));
		session.addListener(new SessionPanelListener(this));
		session.addListener(new SessionStateListener(this));
		session.addListener(new SessionApplicationListener(this, node));
	}

	//find item
	public ApplicationNode findItem(SessionNode sessn, com.pelvaro.client.session.RemoteApplication appItem) {
		// Matches by object identity and returns null if no child matches.
		int appItemsCount = sessn.getChildCount();
		for (int i = 0; i < appItemsCount; i++) {
			ApplicationNode item = (ApplicationNode) sessn.getChild(i);

			if (appItem == item.getApplication())
				return item;
		}

		return null;
	}

//*******************************************************
//*******************************************************
//*                                                     *
//*                     LayoutModule                    *
//*                                                     *
//*******************************************************
//*******************************************************

	//Init all layout manager, add components to all panel
	private void initLayout() {
		setLayout(new BorderLayout(6, 0));
		setBackground(SystemColor.control);

		//create panel for all right panel -- sessionPanel, settingsPanel
		com.pelvaro.client.widgets.VerticalLayout verticalLayout = new com.pelvaro.client.widgets.VerticalLayout(5, 1, 6);
		Container rightPanel = new Panel(verticalLayout);

		//add all buttons panels
		rightPanel.add(createSessionPanel());
		rightPanel.add(createApplicationPanel());
		rightPanel.add(createSettingsPanel());

		//disable buttons
		//session panel
		setButtonsEnabled(false, false, false, false, false);

		//add panel to connection center UI
		add("East", rightPanel);
		add("Center", createTreePanel());
	}

	private Component createTreePanel() {
		// label text
		String connLabel = labels.getString("CONNECTIONS");

		//set up all session tree icons
		connectionsIcon = com.pelvaro.client.ClientUtil.loadImage("com/pelvaro/client/connections16x16.gif");
		seamlessIcon = com.pelvaro.client.ClientUtil.loadImage("com/pelvaro/client/seamless16x16.gif");
		serverIcon = com.pelvaro.client.ClientUtil.loadImage("com/pelvaro/client/server16x16.gif");
		seamlessSslIcon = com.pelvaro.client.ClientUtil.loadImage("com/pelvaro/client/seamless_ssl16x16.gif");
		serverSslIcon = com.pelvaro.client.ClientUtil.loadImage("com/pelvaro/client/server_ssl16x16.gif");

		//create nodes
		com.pelvaro.client.widgets.conncenter.tree.TreeItem root = new com.pelvaro.client.widgets.conncenter.tree.TreeItem(connLabel, connectionsIcon, connectionsIcon);

		//create the session tree
		sessionTree = new com.pelvaro.client.widgets.conncenter.tree.TreeView(root);

		sessionTree.addItemListener(new TreeItemListener(this));
		sessionTree.addTreeListener(new TreeEventListener(this));

		//create leftPanel
		String title = labels.getString("ICA_CONNECTIONS");
		// The tree is wrapped in a titled group box that becomes the panel's center.
		com.pelvaro.client.widgets.GroupBox groupedPanel = new com.pelvaro.client.widgets.GroupBox(sessionTree, title, 2, 6);
		return groupedPanel;
	}

	/**
	 * The flags must be passed in this fixed order: disconnect, fullscreen, properties, logoff,
	 * terminate.
	 */
	private void setButtonsEnabled(boolean disconnect, boolean fullscreen, boolean properties, boolean logoff, boolean terminate) {
		disconnectButton.setEnabled(disconnect);
		fullscreenButton.setEnabled(fullscreen);
		propertiesButton.setEnabled(properties);
		logoffButton.setEnabled(logoff);
		terminateButton.setEnabled(terminate);
	}

	private Component createSessionPanel() {
		//create buttons panel
		Panel serverButtonsPanel = new Panel(new GridLayout(4, 1, 6, 6));
		// set up all buttons text
		disconnectButton = createButton("DISCONNECT", serverButtonsPanel);
		disconnectButton.addActionListener(new DisconnectAction(this));
		fullscreenButton = createButton("FULLSCREEN", serverButtonsPanel);
		fullscreenButton.addActionListener(new FullscreenAction(this));
		propertiesButton = createButton("PROPERTIES", serverButtonsPanel);
		propertiesButton.addActionListener(new PropertiesAction(this)); 
		logoffButton = createButton("LOGOFF", serverButtonsPanel);
		logoffButton.addActionListener(new LogoffAction(this));

		// create grouped panel
		String serverLabel = labels.getString("SERVER");
		com.pelvaro.client.widgets.GroupBox rightPanel1 = new com.pelvaro.client.widgets.GroupBox(serverButtonsPanel, serverLabel, 2, 6);
		return rightPanel1;
	}

	private String lookupHotkey(String key) {
		if (key == null)
			return null;
		// Example: "logoff" becomes "HK_LOGOFF". Using Locale.ENGLISH keeps the upper-casing
		// independent of the default locale.
		key = HOTKEY_PREFIX + key.toUpperCase(Locale.ENGLISH);
		return hotkeys.getString(key);
	}

	//show the server, user and encryption properties of the session
	private void saveSessionProperties(SessionNode node) {
		com.pelvaro.client.session.Connection connection = node.getSession();

		if (connection != null) {
			String ID = node.getName();
			String sValue;
			String name;
			String userLabel;
			String encryp;
			String label;

			//user/host/encryption strings
			label = labels.getString("PROPERTY_SERVER");
			userLabel = labels.getString("PROPERTY_USER");
			encryp = labels.getString("PROPERTY_ENCRYPTION");
			// The label key is ENCRYPTION_LEVEL followed by the level, for example
			// "ENCRYPTION_LEVEL1" for level 1.
			sValue = labels.getString("ENCRYPTION_LEVEL" + connection.getEncryptionLevel());

			name = "";

			try {
				// If reading the user name throws SessionException, it stays an empty string.
				name = connection.getUserName();
			} catch (com.pelvaro.client.session.SessionException ce) {
			}

			com.pelvaro.client.widgets.conncenter.PropertyList pps = new com.pelvaro.client.widgets.conncenter.PropertyList();
			// The node name is shown as the server and is also the ID passed to showProperties().
			pps.addProperty(label, node.getName());
			pps.addProperty(userLabel, name);
			pps.addProperty(encryp, sValue);

			centerWidget.showProperties(ID, pps);
		}
	}

	private Component createApplicationPanel() {
		//create button panels
		Panel applicationButtonsPanel = new Panel(new GridLayout(1, 1));
		// set up all buttons text
		terminateButton = createButton("TERMINATE", applicationButtonsPanel);
		terminateButton.addActionListener(new TerminateAction(this));

		// create grouped panel
		String serverLabel = labels.getString("APPLICATION");
		com.pelvaro.client.widgets.GroupBox rightPanel2 = new com.pelvaro.client.widgets.GroupBox(applicationButtonsPanel, serverLabel, 2, 6);
		return rightPanel2;
	}

	//create setting panel
	private Component createSettingsPanel() {
		Container helpSettingsButtonsPanel = new SettingsButtonPanel(this);

		//read ShowSettingsButton from the user section, then let the profile override it
		boolean showSettingsButton;

		// The user-level WFClient value is read first and serves as the default for the profile's
		// own key. Example: user false with no profile key gives false.
		showSettingsButton = ((com.pelvaro.client.icaprofile.ProfileReader) profile).getBoolean("user", "WFClient", "ShowSettingsButton", true);
		showSettingsButton = ((com.pelvaro.client.icaprofile.ProfileReader) profile).getBoolean("ShowSettingsButton", showSettingsButton);

		if (showSettingsButton && showInstanceMethod != null) {
			// Two rows when the settings button is shown, one row for help alone.
			helpSettingsButtonsPanel.setLayout(new GridLayout(2, 1, 0, 6));
			settingsButton = createButton("SETTINGS", helpSettingsButtonsPanel);
			settingsButton.addActionListener(new SettingsAction(this));
		} else {
			settingsButton = null;
			helpSettingsButtonsPanel.setLayout(new GridLayout(1, 1));
		}

		helpButton = createButton("HELP", helpSettingsButtonsPanel);
		helpButton.addActionListener(new HelpAction(this));
		// Help is disabled in a restricted environment.
		if (com.pelvaro.client.ClientEnvironment.isRestricted())
			helpButton.setEnabled(false);
		return helpSettingsButtonsPanel;
	}

	private Button createButton(String label, Container parent) {
		// The text comes from the labels bundle; with a null parent the button is created but not
		// added.
		String lbl = labels.getString(label);
		Button b = new Button(lbl);
		if (parent != null)
			parent.add(b);
		return b;
	}

	/**
	 * These static helpers let other classes in the package reach this panel's private members.
	 */
	static void applyButtonStates(ConnectionPanel panel, boolean disconnect, boolean fullscreen, boolean properties, boolean logoff, boolean terminate) {
		panel.setButtonsEnabled(disconnect, fullscreen, properties, logoff, terminate);
	}

	static String lookupHotkeyOf(ConnectionPanel panel, String key) {
		return panel.lookupHotkey(key);
	}

	static void saveSessionPropertiesOf(ConnectionPanel panel, SessionNode node) {
		panel.saveSessionProperties(node);
	}

	static com.pelvaro.client.icaprofile.l getProfile(ConnectionPanel panel) {
		return panel.profile;
	}

	static Method getShowInstanceMethod() {
		return showInstanceMethod;
	}
}
