package com.pelvaro.client.Ui.conncenter;

import com.pelvaro.client.Platform;
import com.pelvaro.client.Resources;
import com.pelvaro.client.Util;
import com.pelvaro.client.session.IcaSession;
import com.pelvaro.client.session.SessionApplication;
import com.pelvaro.client.session.SessionException;
import com.pelvaro.client.widgets.Alignment;
import com.pelvaro.client.widgets.ColumnLayout;
import com.pelvaro.client.widgets.DialogHost;
import com.pelvaro.client.widgets.TitledPanel;
import com.pelvaro.client.widgets.conncenter.PropertyTable;
import com.pelvaro.client.widgets.conncenter.tree.TreeNode;
import com.pelvaro.client.widgets.conncenter.tree.TreeView;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.SystemColor;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * ConnectionCenterPanel is where the GUI for the Connection Center
 * lives.
 *
 * @see com.pelvaro.ConnectionCenter
 */
public class ConnectionCenterPanel extends Panel {

    /**
     * The host Window object of this ConnectionCenterPanel.
     */
    DialogHost host;
    /**
     * The button used to disconnect the selected session.
     */
    Button disconnectButton;
    /**
     * The fullscreen button.
     */
    Button fullscreenButton;
    /**
     * The button used to bring up the connection properties.
     */
    Button propertiesButton;
    /**
     * The button used to log off the selected connection.
     */
    Button logoffButton;
    /**
     * The button used to terminate the selected application.
     */
    Button terminateButton;
    /**
     * The button used to display help.
     */
    Button helpButton;
    /**
     * The button used to display settings dialog.
     */
    Button settingsButton;
    /**
     * The tree used to visually manage ICA connections.
     */
    TreeView tree;
    Image connectionsIcon;
    Image serverIcon;
    Image serverSslIcon;
    Image seamlessIcon;
    Image seamlessSslIcon;

    ResourceBundle strings;
    ResourceBundle hotkeyStrings;
    /**
     * Prefix for hotkey keys in hotkeyStrings. For example, command "disconnect" is looked up as
     * "HK_DISCONNECT".
     */
    private static final String HOTKEY_PREFIX = "HK_";
    /**
     * Volatile, so a write from one thread is seen by reads on another. Set while a settings
     * dialog is open, so only one is opened at a time.
     */
    private volatile boolean settingsOpen = false;
    /**
     * Set when the dialog is built. The close listener resets only settingsOpen, so this keeps the
     * last dialog after it closes.
     */
    private volatile com.pelvaro.client.Ui.settings.b settingsDialog = null;

    /**
     * Both bundles must be assigned before buildLayout, which reads them for every label.
     */
    public ConnectionCenterPanel(DialogHost host) {
        this.host = host;
        strings = Resources.connCenterStrings;
        hotkeyStrings = Resources.commonStrings;
        buildLayout();
    }

    /**
     * Override Panel's <code>getInsets()</code> method.
     *
     * @return The required <code>Insets</code> object.
     */
    public Insets getInsets() {
        // A 6-pixel margin on every side, matching the 6-pixel gaps used by the layouts below.
        return new Insets(6, 6, 6, 6);
    }

    /**
     * Add the specified session to the connection center tree.
     *
     * @param session The ICA session to add.
     */
    public void attachSession(IcaSession session) {
        // The node is not put into the tree here. SessionStateListener adds it on state 3 and
        // removes it on state 0.
        String s = session.getDisplayName();
        SessionNode sessionNode = new SessionNode(s, serverIcon, serverSslIcon, seamlessIcon, seamlessSslIcon, session);
        session.addStateListener(new SessionStateListener(this, sessionNode));
        session.addUpdateObserver(new TreeUpdateObserver(this));
        session.addConnectionListener(new SessionEventListener(this));
        session.addApplicationListener(new SessionAppListener(this, sessionNode));
    }

    /**
     * Search a tree item object for the leaf object that corresponds
     * to a given application object.
     */
    public final ApplicationNode findItem(SessionNode node, SessionApplication app) {
        // Every child of a session node must be an ApplicationNode, or the cast throws
        // ClassCastException. Matching is by identity (==), and null is returned when no child
        // holds app.
        int n = node.getChildCount();
        for (int i = 0; i < n; i++) {
            ApplicationNode appNode = (ApplicationNode) node.getChild(i);
            if (app == appNode.getApplication())
                return appNode;
        }
        return null;
    }

    /**
     * Set the connection center panel's layout.
     */
    private void buildLayout() {
        // The 6-pixel horizontal gap separates the tree (Center) from the button column (East).
        setLayout(new BorderLayout(6, 0));
        setBackground(SystemColor.control);
        // create control panel
        ColumnLayout layout = new ColumnLayout(Alignment.FILL, Alignment.TOP, 6);
        Container c = new Panel(layout);
        c.add(createButtonPanel());
        c.add(createApplicationPanel());
        c.add(createSystemPanel());
        // Must follow the three create calls, because it dereferences the button fields they
        // assign. Buttons stay disabled until a tree selection enables them.
        setButtonsEnabled(false, false, false, false, false);
        add("East", c);
        // create server panel
        add("Center", createTreePanel());
    }

    /**
     * Load the image resources and construct the tree.
     */
    private Component createTreePanel() {
        String rootName = strings.getString("CONNECTIONS");
        // Icons must be set here before any attachSession call, which hands them to each
        // SessionNode.
        connectionsIcon = Util.loadImage("com/pelvaro/client/connections16x16.gif");
        seamlessIcon = Util.loadImage("com/pelvaro/client/seamless16x16.gif");
        serverIcon = Util.loadImage("com/pelvaro/client/server16x16.gif");
        seamlessSslIcon = Util.loadImage("com/pelvaro/client/seamless_ssl16x16.gif");
        serverSslIcon = Util.loadImage("com/pelvaro/client/server_ssl16x16.gif");
        TreeNode r = new TreeNode(rootName, connectionsIcon, connectionsIcon);
        tree = new TreeView(r);
        // add tree listener
        tree.addItemListener(new TreeItemListener(this));
        // add tree event listener
        tree.addTreeListener(new TreeEventListener(this));
        // build servers control
        String iceLabel = strings.getString("ICA_CONNECTIONS");
        return new TitledPanel(tree, iceLabel, 2, 6);
    }

    /**
     * Enable/disable the control buttons.
     *
     * @param disconnect  <code>true</code> to enable the disconnect button,
     *                    <code>false</code> otherwise.
     * @param fullscreen  <code>true</code> to enable the fullscreen button,
     *                    <code>false</code> otherwise.
     * @param properties  <code>true</code> to enable the properties button,
     *                    <code>false</code> otherwise.
     * @param logoff      <code>true</code> to enable the logoff button,
     *                    <code>false</code> otherwise.
     * @param terminate   <code>true</code> to enable the terminate button,
     *                    <code>false</code> otherwise.
     */
    private void setButtonsEnabled(boolean disconnect, boolean fullscreen,
                                   boolean properties, boolean logoff,
                                   boolean terminate) {
        // Covers only these five buttons. Settings and Help are never changed here.
        disconnectButton.setEnabled(disconnect);
        fullscreenButton.setEnabled(fullscreen);
        propertiesButton.setEnabled(properties);
        logoffButton.setEnabled(logoff);
        terminateButton.setEnabled(terminate);
    }

    /**
     * Create the button panel which serves as the server control panel.
     * It consists of a Panel object and four button widgets.
     *
     * @return The container object for the disconnect, fullscreen, properties,
     *         and logoff buttons.
     */
    private Component createButtonPanel() {
        // create button panel
        Container c = new Panel(new GridLayout(4, 1, 6, 6));
        // add buttons
        disconnectButton = createButton("DISCONNECT", c);
        // The grid above has four rows, one per button created here.
        disconnectButton.addActionListener(new DisconnectActionListener(this));
        fullscreenButton = createButton("FULLSCREEN", c);
        fullscreenButton.addActionListener(new FullscreenActionListener(this));
        propertiesButton = createButton("PROPERTIES", c);
        propertiesButton.addActionListener(new PropertiesActionListener(this));
        logoffButton = createButton("LOGOFF", c);
        logoffButton.addActionListener(new LogoffActionListener(this));
        String serverLabel = strings.getString("SERVER");
        return new TitledPanel(c, serverLabel, 2, 6);
    }

    /**
     * Retrieve a string which is to be displayed as the user's hotkey
     * for a specified command.  If the command is <code>null</code>,
     * then a <code>null</code> is returned.
     *
     * @param command The command whose hotkey you want to retrieve.
     * @return The string representing the hotkey for <code>command</code>.
     */
    private String getHotkeyLabel(String command) {
        // A null command gives null without a lookup. ResourceBundle.getString throws
        // MissingResourceException when the key is absent.
        if (command == null)
            return null;
        String id = new StringBuffer().append(HOTKEY_PREFIX).append(command.toUpperCase(Locale.ENGLISH)).toString();
        String value = hotkeyStrings.getString(id);
        return value;
    }

    /**
     * Display the properties of a tree object on the screen.
     *
     * @param node The tree object whose properties we want to display.
     * @see PropertyTable
     */
    private void showProperties(SessionNode node) {
        // Does nothing when the node has no session.
        IcaSession session = node.getSession();
        if (session != null) {
            String title = node.getLabel();
            String serverLabel = strings.getString("PROPERTY_SERVER");
            String usernameLabel = strings.getString("PROPERTY_USER");
            String encryptLabel = strings.getString("PROPERTY_ENCRYPTION");
            // The key is ENCRYPTION_LEVEL followed by the level number. For example, level 1 gives
            // "ENCRYPTION_LEVEL1", so the bundle needs one key per level.
            String encryptLevel =
                    strings.getString(new StringBuffer().append("ENCRYPTION_LEVEL").append(session.getEncryptionLevel()).toString());
            // Shown as empty when reading the user name fails. The exception is ignored so the
            // table is still displayed.
            String userName = "";
            try {
                userName = session.getUserName();
            } catch (SessionException e) {
            }
            PropertyTable table = new PropertyTable();
            // The server row shows the node label, the same text used as the title.
            table.addProperty(serverLabel, node.getLabel());
            table.addProperty(usernameLabel, userName);
            table.addProperty(encryptLabel, encryptLevel);
            host.showProperties(title, table);
        }
    }

    /**
     * Construct the Application panel, which is the container for the Terminate
     * button.
     * <p/>
     * This method is called by the <code>buildLayout()</code> method.
     *
     * @return The application panel.
     */
    private Component createApplicationPanel() {
        // create button panel
        Container c = new Panel(new GridLayout(1, 1));
        // add buttons
        terminateButton = createButton("TERMINATE", c);
        terminateButton.addActionListener(new TerminateActionListener(this));
        String applicationsLabel = strings.getString("APPLICATION");
        return new TitledPanel(c, applicationsLabel, 2, 6);
    }

    /**
     * Construct the System panel, which is the container for the Settings and
     * Help buttons.
     *
     * @return The system panel.
     */
    private Component createSystemPanel() {
        // create button panel
        Container c = new ButtonPanel(this);
        // Class.forName probes for the settings dialog class. If loading fails, the catches below
        // leave settingsButton null and only Help is added.
        try {
            Class.forName("com.pelvaro.client.Ui.settings.b");
            // Two rows: Settings above Help.
            c.setLayout(new GridLayout(2, 1, 0, 6));
            settingsButton = createButton("SETTINGS", c);
            settingsButton.addActionListener(new SettingsActionListener(this));
        }
        catch (ClassFormatError cfe) {
            settingsButton = null;
        }
        catch (Exception e) {
            settingsButton = null;
        }
        if (settingsButton == null) {
            // A single row for Help alone.
            c.setLayout(new GridLayout(1, 1));
        }
        helpButton = createButton("HELP", c);
        helpButton.addActionListener(new HelpActionListener(this));
        // disable
        if (Platform.isRestrictedMode()) {
            // In restricted mode Help stays visible but disabled.
            helpButton.setEnabled(false);
        }
        return c;
    }

    /**
     * Create a button and add it to <code>c</code>.
     *
     * @param name The button's name.
     * @param c    The container to hold the new label.
     * @return The newly created button.
     */
    private Button createButton(String name, Container c) {
        // create button
        String buttonName = strings.getString(name);
        // name is a resource key, and the label is its localized value. With a null container the
        // button is created but not added.
        Button b = new Button(buttonName);
        if (c != null)
            c.add(b);
        return b;
    }

    /*
     * Return true if the settings window is open.
     */
    static boolean isSettingsOpen(ConnectionCenterPanel p) {
        // The static accessors below let the listener classes reach this panel's private state.
        return p.settingsOpen;
    }

    /*
     * Set the value reflecting the state of the settings window
     */
    static boolean setSettingsOpen(ConnectionCenterPanel p, boolean isOpen) {
        // Returns the value just stored.
        return p.settingsOpen = isOpen;
    }

    /*
     * Keeps a reference to the settings dialog object
     */
    static com.pelvaro.client.Ui.settings.b setSettingsDialog(ConnectionCenterPanel p, com.pelvaro.client.Ui.settings.b dialog) {
        return p.settingsDialog = dialog;
    }

    /*
     * Returns a reference to the settings dialog object
     */
    static com.pelvaro.client.Ui.settings.b getSettingsDialog(ConnectionCenterPanel p) {
        return p.settingsDialog;
    }

    /*
     * Enables or disables buttons
     */
    static void setButtonsStates(ConnectionCenterPanel p,
                                 boolean disconnect,
                                 boolean fullscreen,
                                 boolean properties,
                                 boolean logoff,
                                 boolean terminate) {
        p.setButtonsEnabled(disconnect, fullscreen, properties, logoff, terminate);
    }

    /*
     * Looks up a hotkey label
     */
    static String lookupHotkeyLabel(ConnectionCenterPanel p,
                                    String id) {
        return p.getHotkeyLabel(id);
    }

    /*
     * Shows properties
     */
    static void showPropertiesOf(ConnectionCenterPanel p,
                                 SessionNode node) {
        p.showProperties(node);
    }
}
