/*
 * Builds the Connection Center's main AWT panel: a tree of connections in the centre and server,
 * application and system button groups on the east. Buttons start disabled, and SelectionListener
 * enables them according to the selected node. registerListeners hooks each new session to
 * listeners that add, move and remove its tree nodes. The settings dialog is reached through a
 * static method resolved by reflection when the class loads, and package-level static accessors
 * let the listener classes reach private members.
 */
package com.pelvaro.client.Ui.conncenter;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.session.SessionException;
import com.pelvaro.client.session.SessionManager;
import com.pelvaro.client.session.SessionWindow;
import com.pelvaro.client.widgets.AlignedStackLayout;
import com.pelvaro.client.widgets.conncenter.LabelValuePanel;
import com.pelvaro.client.widgets.conncenter.tree.TreeNode;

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

public class ConnectionCenterPanel extends Panel
{
    /**
     * Shows confirmations and the properties message; the listener classes reach it through this
     * field.
     */
    com.pelvaro.client.widgets.ComponentDialogs confirmer;
    private com.pelvaro.client.icaprofile.IcaProfileWriter profile;

    Button disconnectButton;
    Button fullscreenButton;
    Button propertiesButton;
    Button logoffButton;

    Button terminateButton;
    Button helpButton;
    Button settingsButton;

    /**
     * Created in createTreePanel; the listeners use it to add, move, remove and refresh nodes.
     */
    com.pelvaro.client.widgets.conncenter.tree.TreePanel connectionTree;

    Image connectionsIcon;
    Image serverIcon;
    Image serverSslIcon;
    Image seamlessIcon;
    Image seamlessSslIcon;
    /**
     * Captured in the constructor from LocaleManager, so the strings must be loaded before the
     * panel is built.
     */
    ResourceBundle labels;
    ResourceBundle messages;

    /**
     * Static showInstance(Component, IcaProfileWriter) of the chosen SettingsDialog, or null when
     * it cannot be resolved; null hides the settings button.
     */
    private static Method showInstanceMethod;
    private static Class settingsClass;

    private static final String HOTKEY_PREFIX = "HK_";

    /**
     * Runs once when the class loads, before any constructor, so createSystemPanel can test
     * showInstanceMethod.
     */
    static
    {
        initSettingsMethod();
    }

    /**
     * Chooses the SettingsDialog class by JVM, then looks up its showInstance method. Any failure
     * resets both fields to null; ClassFormatError has its own catch because it is an Error and
     * escapes catch Exception.
     */
    private static void initSettingsMethod()
    {
        try
        {
            if (PlatformInfo.isMicrosoftJvm())
            {
                settingsClass = Class.forName("com.pelvaro.client.Ui.settings.SettingsDialog");
            }
            else
            {
                settingsClass = Class.forName("com.pelvaro.client.Ui.j2settings.SettingsDialog");
            }

            Class component = Class.forName("java.awt.Component");
            Class profile = Class.forName("com.pelvaro.client.icaprofile.IcaProfileWriter");

            showInstanceMethod = settingsClass.getMethod("showInstance", new Class[] { component, profile });
        }
        catch (Exception x)
        {
            settingsClass = null;
            showInstanceMethod = null;
        }
        catch (ClassFormatError x)
        {
            settingsClass = null;
            showInstanceMethod = null;
        }
    }

    public ConnectionCenterPanel(com.pelvaro.client.widgets.ComponentDialogs cd, com.pelvaro.client.icaprofile.IcaProfileWriter p)
    {
        confirmer = cd;
        profile = p;

        labels = LocaleManager.connectionCenterStrings;
        messages = LocaleManager.engineStrings;

        // Comes last because buildLayout reads the labels and messages set above.
        buildLayout();
    }

    @Override
    public Insets getInsets()
    {
        // Leaves 6 pixels between the panel edge and its contents on every side.
        return new Insets(6, 6, 6, 6);
    }

    /**
     * Makes one ProfileNode per session, labelled with its address, and shares it between the
     * state and seamless listeners so both act on the same tree node. The node is not inserted
     * here; SessionStateListener places it under the root when the session reaches state 3.
     */
    public void registerListeners(SessionManager session)
    {
        String text = session.getAddress();
        ProfileNode note = new ProfileNode(text, serverIcon, serverSslIcon, seamlessIcon, seamlessSslIcon, session);
        session.addEventHandler(new SessionStateListener(this, note));
        session.addObserver(new ConnectionListObserver(this));
        session.addDisplayStateListener(new SessionEventListener(this));
        session.addSeamlessListener(new SessionUpdateListener(this, note));
    }

    /**
     * Find a SessionNode child for a given session object.
     */
    public final SessionNode findItem(ProfileNode item, SessionWindow w)
    {
        // Compares by identity, not equals; every child is cast to SessionNode, and null is
        // returned when none holds w.
        int count = item.getChildCount();
        for (int i = 0; i < count; i++)
        {
            SessionNode child = (SessionNode) item.getChild(i);
            if (w == child.getSession())
            {
                return child;
            }
        }
        return null;
    }

    private void buildLayout()
    {
        setLayout(new BorderLayout(6, 0));
        setBackground(SystemColor.control);

        AlignedStackLayout ys = new AlignedStackLayout(5, 1, 6);
        Panel panel = new Panel(ys);

        panel.add(createActionPanel());
        panel.add(createTerminatePanel());
        panel.add(createSystemPanel());

        // Must follow createActionPanel and createTerminatePanel, which assign the buttons it
        // touches; every action stays disabled until a node is selected.
        setButtonsEnabled(false, false, false, false, false);

        add("East", panel);
        add("Center", createTreePanel());
    }

    private Component createTreePanel()
    {
        String rootText = labels.getString("CONNECTIONS");

        // Icons are loaded before the root is built; the server and seamless ones are kept for the
        // ProfileNodes that registerListeners creates.
        connectionsIcon = StringUtils.loadImage("com/pelvaro/client/connections16x16.gif");
        seamlessIcon = StringUtils.loadImage("com/pelvaro/client/seamless16x16.gif");
        serverIcon = StringUtils.loadImage("com/pelvaro/client/server16x16.gif");
        seamlessSslIcon = StringUtils.loadImage("com/pelvaro/client/seamless_ssl16x16.gif");
        serverSslIcon = StringUtils.loadImage("com/pelvaro/client/server_ssl16x16.gif");

        TreeNode root = new TreeNode(rootText, connectionsIcon, connectionsIcon);
        connectionTree = new com.pelvaro.client.widgets.conncenter.tree.TreePanel(root);

        connectionTree.addItemListener(new SelectionListener(this));
        connectionTree.setMouseHandler(new TreeMouseListener(this));

        String groupTitle = labels.getString("ICA_CONNECTIONS");
        int alignment = 2;
        return new com.pelvaro.client.widgets.GroupBox(connectionTree, groupTitle, alignment, 6);
    }

    /**
     * Sets the five action buttons in order: disconnect, full screen, properties, logoff,
     * terminate; settings and help are left alone.
     */
    private void setButtonsEnabled(boolean dc, boolean fs, boolean props, boolean lo, boolean t)
    {
        disconnectButton.setEnabled(dc);
        fullscreenButton.setEnabled(fs);
        propertiesButton.setEnabled(props);
        logoffButton.setEnabled(lo);
        terminateButton.setEnabled(t);
    }

    private Component createActionPanel()
    {
        // Four rows, one per button added below, with 6-pixel gaps.
        Panel panel = new Panel(new GridLayout(4, 1, 6, 6));

        disconnectButton = createButton("DISCONNECT", panel);
        disconnectButton.addActionListener(new DisconnectAction(this));

        fullscreenButton = createButton("FULLSCREEN", panel);
        fullscreenButton.addActionListener(new FullScreenAction(this));

        propertiesButton = createButton("PROPERTIES", panel);
        propertiesButton.addActionListener(new ProfileSelectAction(this));

        logoffButton = createButton("LOGOFF", panel);
        logoffButton.addActionListener(new LogoffListener(this));

        String label = labels.getString("SERVER");
        int alignment = 2;
        return new com.pelvaro.client.widgets.GroupBox(panel, label, alignment, 6);
    }

    /**
     * Builds the key from HK_ and the upper-cased name, so f1 becomes HK_F1; Locale.ENGLISH keeps
     * the case change independent of the default locale. A null name returns null, and a missing
     * key makes getString throw MissingResourceException.
     */
    private String getHotkeyLabel(String name)
    {
        if (name == null)
            return null;

        String key = HOTKEY_PREFIX;
        key = key + name.toUpperCase(Locale.ENGLISH);
        return messages.getString(key);
    }

    /**
     * Does nothing when the node has no session. If getUserName fails, the user row is left as
     * an empty string.
     */
    private void showProperties(ProfileNode item)
    {
        SessionManager s = item.getSession();
        if (s != null)
        {
            String applicationName = item.getText();
            String serverField = labels.getString("PROPERTY_SERVER");
            String userField = labels.getString("PROPERTY_USER");
            String encField = labels.getString("PROPERTY_ENCRYPTION");

            // Example: encryption level 2 looks up ENCRYPTION_LEVEL2 in labels.
            String elKey = "ENCRYPTION_LEVEL";
            elKey = elKey + s.getEncryptionLevel();
            String eltxt = labels.getString(elKey);
            String userName = "";
            try
            {
                userName = s.getUserName();
            }
            catch (SessionException ignore)
            {
                // ignore
            }

            LabelValuePanel lvp = new LabelValuePanel();
            lvp.addRow(serverField, item.getText());
            lvp.addRow(userField, userName);
            lvp.addRow(encField, eltxt);

            // The node text serves as both the dialog title and the server value.
            confirmer.showComponentMessage(applicationName, lvp);
        }
    }

    private Component createTerminatePanel()
    {
        Panel panel = new Panel(new GridLayout(1, 1));

        terminateButton = createButton("TERMINATE", panel);
        terminateButton.addActionListener(new TerminateListener(this));

        String label = labels.getString("APPLICATION");
        int alignment = 2;
        return new com.pelvaro.client.widgets.GroupBox(panel, label, alignment, 6);
    }

    private Component createSystemPanel()
    {
        Container contain = new PaddedPanel(this);

        boolean allowSet;
        
        // The WFClient entry in the user section, true when absent, is only the default for the
        // profile's own ShowSettingsButton, which wins when present.
        allowSet = profile.getBooleanInSection("user", "WFClient", "ShowSettingsButton", true);
          
        if(profile.getBoolean("ShowSettingsButton", allowSet) && showInstanceMethod != null)
        {
            // Two rows when settings is shown; otherwise a single row holds help alone.
            contain.setLayout(new GridLayout(2, 1, 0, 6));
            settingsButton = createButton("SETTINGS", contain);
            settingsButton.addActionListener(new SettingsListener(this));
         }
        else
        {
            // Null records that no settings button exists.
            settingsButton = null;
            contain.setLayout(new GridLayout(1, 1));
        }

        helpButton = createButton("HELP", contain);
        helpButton.addActionListener(new HelpListener(this));

        // Help is disabled whenever PlatformInfo.isMacOsAndClient() is true.
        if (PlatformInfo.isMacOsAndClient())
        {
            helpButton.setEnabled(false);
        }
        return contain;
    }

    /**
     * label is a key into labels, not display text; a null container leaves the button unparented.
     */
    private Button createButton(String label, Container c)
    {
        String text = labels.getString(label);
        Button b = new Button(text);
        if (c != null)
        {
            c.add(b);
        }
        return b;
    }

    // Accessors for the listener classes of this package.
    static void applyButtonState(ConnectionCenterPanel panel, boolean dc, boolean fs, boolean props, boolean lo, boolean t)
    {
        panel.setButtonsEnabled(dc, fs, props, lo, t);
    }

    static String hotkeyLabelOf(ConnectionCenterPanel panel, String name)
    {
        return panel.getHotkeyLabel(name);
    }

    static void showPropertiesFor(ConnectionCenterPanel panel, ProfileNode item)
    {
        panel.showProperties(item);
    }

    static com.pelvaro.client.icaprofile.IcaProfileWriter getProfileOf(ConnectionCenterPanel panel)
    {
        return panel.profile;
    }

    /**
     * Returns null when initSettingsMethod could not resolve the method.
     */
    static Method getShowInstanceMethod()
    {
        return showInstanceMethod;
    }
    
} // end of ConnectionCenterPanel class
