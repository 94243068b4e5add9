/*
 * Builds a Swing panel that lists connected sessions and their services in a tree, with action
 * buttons whose enabled state follows the tree selection. The constructor reads the profile's
 * width and height and picks one of two layouts: when both are at least 400 the tree and buttons
 * sit directly in the panel; otherwise the panel shows a header, a notification icon row and a
 * Connections button, and the tree and buttons live in a non-modal dialog. Sessions are registered
 * through addSession, which attaches handlers that later update the tree. Helper classes in the
 * package reach private state through the static accessors at the end.
 */
package com.pelvaro.client.gui.conncenter;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.gui.HeaderPanel;
import com.pelvaro.client.icaprofile.IcaProfileHelper;
import com.pelvaro.client.icaprofile.IcaProfileWriter;
import com.pelvaro.client.session.SessionException;
import com.pelvaro.client.session.SessionManager;
import com.pelvaro.client.session.SessionWindow;
import com.pelvaro.client.widgets.ComponentDialogs;
import com.pelvaro.client.widgets.conncenter.LabelValuePanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.border.BevelBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ConnectionCenterPanel extends JPanel implements TreeSelectionListener {
    /**
     * Starts as the caller's ComponentDialogs, but initLayout replaces it with one bound to the
     * connections dialog.
     */
    private ComponentDialogs controller;
    private JButton disconnectButton;
    private JButton fullScreenButton;
    private JButton propertiesButton;
    private JButton logoffButton;
    private JButton terminateButton;
    private JButton helpButton;
    private JButton connectionsButton;
    private JButton settingsButton;
    private boolean settingsAvailable = false;
    /**
     * Set to 1 when the profile's width and height are both at least 400, otherwise 0; it picks
     * the constructor's layout, the tree's preferred size and whether the session panel offers a
     * settings button.
     */
    private int layoutMode;
    private JPanel notificationPanel;
    private JPanel notificationBar;
    private JScrollPane notificationScroll;
    private JPanel scrollButtons;
    private JButton forwardButton;
    private JButton backButton;
    /**
     * Tracks whether scrollButtons is currently inside notificationPanel, so show and hide each
     * act only once per change.
     */
    private boolean scrollButtonsVisible;
    /**
     * Stays null in layout mode 1, which is why disposeDialog checks before disposing.
     */
    private JDialog dialog;
    private JTree tree;
    private DefaultMutableTreeNode rootNode;
    private DefaultTreeModel treeModel;
    /**
     * Shared by every instance; it is null when the settings class or its show(Component) method
     * could not be found.
     */
    private static Method showMethod;
    /**
     * Set once the lookup has run, whether or not it succeeded, so the reflection is attempted
     * only once per class load.
     */
    private static boolean showMethodResolved;
    private static final Image connectionsIcon = StringUtils.loadImage("com/pelvaro/client/connections16x16.gif");
    private static final Image serverIcon = StringUtils.loadImage("com/pelvaro/client/server16x16.gif");
    private static final Image serverSslIcon = StringUtils.loadImage("com/pelvaro/client/server_ssl16x16.gif");
    private static final Image seamlessIcon = StringUtils.loadImage("com/pelvaro/client/seamless16x16.gif");
    private static final Image seamlessSslIcon = StringUtils.loadImage("com/pelvaro/client/seamless_ssl16x16.gif");
    private ResourceBundle bundle;
    private ResourceBundle keyBundle;

    // Looks up the optional settings dialog entry point by reflection; it stays null when unavailable.
    private static void resolveShowMethod() {
        // Any lookup failure, including a ClassFormatError while loading, leaves showMethod null,
        // and the finally block still marks the lookup as done.
        try {
            Class settingsClass = Class.forName("com.pelvaro.client.Ui.j2settings.SettingsDialog");
            Class componentClass = Class.forName("java.awt.Component");
            showMethod = settingsClass.getMethod("show", new Class[]{componentClass});
        } catch (Exception | ClassFormatError error) {
            showMethod = null;
        } finally {
            showMethodResolved = true;
        }
    }

    public ConnectionCenterPanel(ComponentDialogs commonController, IcaProfileWriter configurationStore) {
        // These fields must be set before either layout builder runs, since the builders read
        // settingsAvailable and bundle.
        settingsAvailable = IcaProfileHelper.isSettingsButtonShown(configurationStore);
        bundle = LocaleManager.connectionCenterStrings;
        keyBundle = LocaleManager.engineStrings;
        controller = commonController;
        int width = configurationStore.getInt("width", 10, -1);
        int height = configurationStore.getInt("height", 10, -1);
        // Example: a 640 by 480 profile gives mode 1 and initCompactLayout; 640 by 300 gives mode
        // 0 and initLayout.
        layoutMode = (width >= 400 && height >= 400) ? 1 : 0;
        if (layoutMode == 1) {
            initCompactLayout(configurationStore);
        } else {
            initLayout(configurationStore);
        }
    }

    void disposeDialog() {
        if (dialog != null) dialog.dispose();
    }

    /**
     * The new node is not inserted into the tree here; it is handed to the session's event and
     * seamless handlers, which keep it up to date as the session reports changes.
     */
    public void addSession(SessionManager session) {
        String name = session.getSessionName();
        SessionNode sessionNode = new SessionNode(name, serverIcon, serverSslIcon, seamlessIcon, seamlessSslIcon, session);
        session.addEventHandler(new SessionTreeUpdater(this, sessionNode));
        session.addDisplayStateListener(new SessionRepaintListener(this));
        session.addObserver(new RepaintObserver(this));
        session.addSeamlessListener(new TreeSessionListener(this, sessionNode));
    }

    private void addNotificationIcon(JLabel label) {
        this.notificationBar.add(label);
        // Validating first lays out the bar with the new label, so its width reflects the added
        // icon before the comparison. Example: viewport 200 and the bar grows to 230, so the
        // scroll buttons appear.
        this.notificationScroll.validate();
        int viewportWidth = this.notificationScroll.getViewport().getSize().width;
        if (this.notificationBar.getSize().width > viewportWidth) {
            showScrollButtons();
        }
        this.notificationPanel.validate();
    }

    private void removeNotificationIcon(JLabel label) {
        this.notificationBar.remove(label);
        this.notificationScroll.validate();
        int barWidth = this.notificationBar.getSize().width;
        int viewportWidth = this.notificationScroll.getViewport().getSize().width;
        // The buttons go away only once the icon row fits within the visible viewport again.
        // Example: viewport 200, bar 350 keeps them, since 350 is more than 200.
        if (barWidth <= viewportWidth) hideScrollButtons();
        this.notificationBar.repaint();
        this.notificationPanel.validate();
    }

    /**
     * The buttons are built on first use and reused afterwards; the back button starts disabled
     * when the view is already at the left edge.
     */
    private void showScrollButtons() {
        if (this.scrollButtonsVisible) return;
        this.scrollButtonsVisible = true;
        if (this.scrollButtons == null) this.scrollButtons = createScrollButtons();
        if (this.notificationScroll.getViewport().getViewPosition().x == 0) this.backButton.setEnabled(false);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 0.0D;
        // With default gridx the buttons land in the same row after the scroll pane, and weightx 0
        // keeps them at their own width while the scroll pane takes the extra space.
        this.notificationPanel.add(this.scrollButtons, constraints);
        this.notificationPanel.validate();
    }

    private void hideScrollButtons() {
        if (!this.scrollButtonsVisible) return;
        this.scrollButtonsVisible = false;
        this.notificationPanel.remove(this.scrollButtons);
        this.notificationPanel.validate();
        // Both buttons are re-enabled so the next showScrollButtons starts from a known state
        // before it disables back at the left edge.
        this.forwardButton.setEnabled(true);
        this.backButton.setEnabled(true);
    }


    /**
     * Returns the index of the first child whose name sorts before the new node's name, ignoring
     * case, or the child count if none does. Example: children "zeta", "beta" and new "gamma" give
     * 1, since "zeta" is not before "gamma" but "beta" is.
     */
    private int insertionIndex(MutableTreeNode node, MutableTreeNode parent) {
        String name = node.toString();
        int count = parent.getChildCount();
        int index;
        for (index = 0; index < count; index++) {
            TreeNode child = parent.getChildAt(index);
            String childName = child.toString();
            if (childName.compareToIgnoreCase(name) < 0) break;
        }
        return index;
    }

    /**
     * Every child of a session node is cast to ServiceNode, so any other child type would throw
     * here; services are matched by identity and null is returned when none matches.
     */
    public final ServiceNode findServiceNode(SessionNode sessionNode, SessionWindow sessionService) {
        int n = sessionNode.getChildCount();
        for (int i = 0; i < n; i++) {
            ServiceNode serviceNode = (ServiceNode) sessionNode.getChildAt(i);
            if (sessionService == serviceNode.getService()) return serviceNode;
        }
        return null;
    }

    /**
     * The five flags go to disconnect, full screen, properties, logoff and terminate in that
     * order. An active session enables all but terminate, an inactive one only disconnect and
     * properties, a service node only terminate, and the root or an empty selection none.
     */
    public void valueChanged(TreeSelectionEvent event) {
        Object node = (DefaultMutableTreeNode) this.tree.getLastSelectedPathComponent();
        if (node == null) {
            setButtonsEnabled(false, false, false, false, false);
            return;
        }
        if ((node instanceof SessionNode)) {
            if (((SessionNode) node).isSessionActive())
                setButtonsEnabled(true, true, true, true, false);
            else setButtonsEnabled(true, false, true, false, false);
        } else if ((node instanceof ServiceNode)) {
            setButtonsEnabled(false, false, false, false, true);
        } else {
            setButtonsEnabled(false, false, false, false, false);
        }
    }

    private void initLayout(IcaProfileWriter profile) {
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        setLayout(layout);
        // REMAINDER puts each added component on its own row, giving header, filler, notification
        // area, filler and connections row from top to bottom.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0D;
        constraints.weighty = 0.0D;
        HeaderPanel headerPanel = new HeaderPanel();
        add(headerPanel, constraints);
        // The two empty panels take weighty 1, so extra vertical space is split between them and
        // the notification row keeps its natural height.
        constraints.weighty = 1.0D;
        JPanel panel = new JPanel();
        add(panel, constraints);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weighty = 0.0D;
        this.notificationPanel = createNotificationPanel();
        add(this.notificationPanel, constraints);
        constraints.weighty = 1.0D;
        panel = new JPanel();
        add(panel, constraints);
        constraints.weighty = 0.0D;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel = createConnectionsPanel();
        add(panel, constraints);
        // The dialog is created after the connections panel because it uses connectionsButton as
        // its parent; building it also creates the tree and action buttons inside the dialog.
        this.dialog = createDialog(this.connectionsButton);
        this.controller = new ComponentDialogs(this.dialog);
    }

    private void initCompactLayout(IcaProfileWriter profile) {
        // The tree and action buttons are placed straight into this panel, so no dialog,
        // notification area or connections button exists in this mode.
        setLayout(new BorderLayout());
        buildContent(this);
    }

    private JPanel createNotificationPanel() {
        GridBagConstraints constraints = new GridBagConstraints();
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(12, 5, 12, 5));
        JLabel label = new JLabel(this.bundle.getString("NOTIFICATION_AREA"), JLabel.LEFT);
        label.setToolTipText(this.bundle.getString("NOTIFICATION_AREA_TOOLTIP"));
        // Icons flow left to right with 3 pixels between them and no vertical gap.
        this.notificationBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
        // The scroll pane holding the notification icons shows neither scroll bar.
        this.notificationScroll = new FixedHeightScrollPane(this, this.notificationBar, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        this.notificationScroll.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.WEST;
        // The label keeps its own width while the scroll pane, with weightx 1, takes all remaining
        // width in the row.
        constraints.weightx = 0.0D;
        constraints.weighty = 0.0D;
        panel.add(label, constraints);
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0D;
        panel.add(this.notificationScroll, constraints);
        return panel;
    }

    private JPanel createScrollButtons() {
        this.forwardButton = new JButton(">");
        this.forwardButton.setMargin(new Insets(0, 2, 0, 2));
        this.backButton = new JButton("<");
        this.backButton.setMargin(new Insets(0, 2, 0, 2));
        JViewport viewport = this.notificationScroll.getViewport();
        // Both listeners get the notification viewport, so the buttons move the visible part of
        // the icon row.
        this.forwardButton.addActionListener(new ScrollRightListener(this, viewport));
        this.backButton.addActionListener(new ScrollLeftListener(this, viewport));
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        panel.add(this.backButton);
        panel.add(this.forwardButton);
        return panel;
    }

    private JPanel createConnectionsPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 4, 4, 4));
        String text = this.bundle.getString("CONNECTIONS");
        this.connectionsButton = new JButton(text + "...");
        this.connectionsButton.addActionListener(new ShowDialogListener(this));
        panel.add(this.connectionsButton, "West");
        // The settings button appears only when the profile allows it and the reflective lookup
        // found the show method.
        if (this.settingsAvailable) {
            if (!showMethodResolved) resolveShowMethod();
            if (showMethod != null) {
                text = this.bundle.getString("SETTINGS");
                this.settingsButton = new JButton(text + "...");
                this.settingsButton.addActionListener(new PreferencesListener(this));
                panel.add(this.settingsButton, "East");
            }
        }
        return panel;
    }

    private void buildContent(JPanel container) {
        Box buttonBox = new Box(BoxLayout.Y_AXIS);
        buttonBox.add(createServerPanel());
        buttonBox.add(Box.createRigidArea(new Dimension(0, 8)));
        buttonBox.add(createApplicationPanel());
        buttonBox.add(Box.createRigidArea(new Dimension(0, 8)));
        buttonBox.add(createSessionPanel());
        // This must follow the three panel builders, which create the five buttons it touches; it
        // starts them all disabled because nothing is selected yet.
        setButtonsEnabled(false, false, false, false, false);
        container.add(buttonBox, "East");
        container.add(createTreePanel(), "Center");
    }

    private JDialog createDialog(JComponent parent) {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout(4, 0));
        buildContent(panel);
        // The option pane wraps the content with a default OK option and no icon.
        JOptionPane optionPane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
        JDialog connectionsDialog = optionPane.createDialog(parent, this.bundle.getString("CONNECTIONS"));
        // Non-modal, so other windows keep receiving input while the connections dialog is open.
        connectionsDialog.setModal(false);
        return connectionsDialog;
    }

    private JComponent createTreePanel() {
        this.rootNode = new DefaultMutableTreeNode(this.bundle.getString("CONNECTIONS"));
        this.treeModel = new DefaultTreeModel(this.rootNode);
        this.tree = new JTree(this.treeModel);
        this.tree.setEditable(false);
        // Single selection means getLastSelectedPathComponent in valueChanged always reflects the
        // one chosen node.
        this.tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        this.tree.setShowsRootHandles(true);
        this.tree.setCellRenderer(new SessionTreeRenderer(new ImageIcon(connectionsIcon)));
        this.tree.addTreeSelectionListener(this);
        this.tree.addMouseListener(new ConnCenterMouseListener(this));
        JPanel panel = new JPanel(new BorderLayout());
        JScrollPane scrollPane = new JScrollPane(this.tree);
        scrollPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), this.bundle.getString("ICA_CONNECTIONS")));
        // Mode 0 gives the tree a larger area, 325 by 200, since it fills a dialog; mode 1 uses
        // 175 by 125 inside the panel.
        if (this.layoutMode == 0) {
            scrollPane.setPreferredSize(new Dimension(325, 200));
        } else {
            scrollPane.setPreferredSize(new Dimension(175, 125));
        }
        panel.add(scrollPane, "Center");
        return panel;
    }

    private void handleMouse(MouseEvent event) {
        // Only single clicks open a service menu; on macOS a left click with the Meta modifier
        // counts as a popup request too.
        if (event.getClickCount() != 1) return;
        if ((event.isPopupTrigger()) || ((PlatformInfo.isMacOs()) && (event.getButton() == MouseEvent.BUTTON1) && ((event.getModifiers() & MouseEvent.META_MASK) != 0))) {
            ServiceNode serviceNode = findServiceNodeAt(event);
            if (serviceNode != null) {
                Point treeLocation = this.tree.getLocationOnScreen();
                // Event coordinates are relative to the tree, so the tree's screen origin is
                // added. Example: tree at (100, 50) and click at (20, 30) give (120, 80).
                int screenX = treeLocation.x + event.getX();
                int screenY = treeLocation.y + event.getY();
                serviceNode.getService().showContextMenu(screenX, screenY);
            }
        }
    }

    private ServiceNode findServiceNodeAt(MouseEvent event) {
        // Null when the click is not on a row or the row is not a service node.
        TreePath path = this.tree.getPathForLocation(event.getX(), event.getY());
        if (path == null) return null;
        Object node = (DefaultMutableTreeNode) path.getLastPathComponent();
        return (node instanceof ServiceNode) ? (ServiceNode) node : null;
    }

    private void setButtonsEnabled(boolean disconnect, boolean fullScreen, boolean properties, boolean logoff, boolean terminate) {
        this.disconnectButton.setEnabled(disconnect);
        this.fullScreenButton.setEnabled(fullScreen);
        this.propertiesButton.setEnabled(properties);
        this.logoffButton.setEnabled(logoff);
        this.terminateButton.setEnabled(terminate);
    }

    private JComponent createServerPanel() {
        // Four rows with 8-pixel gaps hold the buttons in the order createButton adds them.
        JPanel panel = new JPanel(new GridLayout(4, 1, 8, 8));
        this.disconnectButton = createButton("DISCONNECT", panel);
        this.disconnectButton.addActionListener(new DisconnectListener(this));
        this.fullScreenButton = createButton("FULLSCREEN", panel);
        this.fullScreenButton.addActionListener(new FullScreenListener(this));
        this.propertiesButton = createButton("PROPERTIES", panel);
        this.propertiesButton.addActionListener(new SessionPropertiesListener(this));
        this.logoffButton = createButton("LOGOFF", panel);
        this.logoffButton.addActionListener(new LogoffListener(this));
        String title = this.bundle.getString("SERVER");
        panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title));
        return panel;
    }

    private String hotkeyName(String name) {
        if (name == null) return null;
        // Upper-casing with the English locale keeps the key independent of the default locale.
        // Example: "f1" becomes "HK_F1", which is then looked up in the engine strings.
        String key = new StringBuffer().append("HK_").append(name.toUpperCase(Locale.ENGLISH)).toString();
        return this.keyBundle.getString(key);
    }

    private void showSessionInfo(SessionNode sessionNode) {
        SessionManager session = sessionNode.getSession();
        // A node without a session shows no dialog.
        if (session == null) return;
        LabelValuePanel infoPanel = new LabelValuePanel();
        String userName = "";
        try {
            // If the user name cannot be read the row shows an empty value instead of failing.
            userName = session.getUserName();
        } catch (SessionException ignore) {
        }
        infoPanel.addRow(this.bundle.getString("PROPERTY_SERVER"), sessionNode.toString());
        infoPanel.addRow(this.bundle.getString("PROPERTY_USER"), userName);
        infoPanel.addRow(this.bundle.getString("PROPERTY_ENCRYPTION"),
            this.bundle.getString("ENCRYPTION_LEVEL" + session.getEncryptionLevel()));
        String title = sessionNode.toString();
        // A null parent lets the option pane pick a default frame for the dialog.
        JOptionPane.showMessageDialog(null, infoPanel, title, JOptionPane.PLAIN_MESSAGE);
    }

    private JComponent createApplicationPanel() {
        // A single cell holds the terminate button.
        JPanel panel = new JPanel(new GridLayout(1, 1));
        this.terminateButton = createButton("TERMINATE", panel);
        this.terminateButton.addActionListener(new TerminateListener(this));
        String title = this.bundle.getString("APPLICATION");
        panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title));
        return panel;
    }

    private JComponent createSessionPanel() {
        JPanel panel = new JPanel(new GridLayout(2, 1, 8, 8));
        if (this.settingsAvailable) {
            // The session panel offers settings only in mode 1, since in mode 0
            // createConnectionsPanel places the settings button beside the Connections button.
            if (this.layoutMode == 1) {
                if (!showMethodResolved) resolveShowMethod();
                if (showMethod != null) {
                    this.settingsButton = createButton("SETTINGS", panel);
                    this.settingsButton.addActionListener(new SettingsButtonListener(this));
                    panel.add(this.settingsButton);
                }
            }
        }
        // Without a settings button the grid shrinks to one cell so help is not given half the
        // height.
        if (panel.getComponentCount() == 0) {
            panel.setLayout(new GridLayout(1, 1));
        }
        this.helpButton = createButton("HELP", panel);
        this.helpButton.addActionListener(new HelpActionListener(this));
        // Help stays disabled when PlatformInfo reports the macOS client case.
        if (PlatformInfo.isMacOsAndClient()) this.helpButton.setEnabled(false);
        return panel;
    }

    /**
     * The text comes from the connection center bundle under the given key; a null container
     * returns the button unattached.
     */
    private JButton createButton(String key, JComponent container) {
        String text = this.bundle.getString(key);
        JButton button = new JButton(text);
        if (container != null) container.add(button);
        return button;
    }

    // Accessors used by the listener classes of this package.

    static DefaultMutableTreeNode getRootNode(ConnectionCenterPanel panel) {
        // Helper classes in this package use these static methods to reach private state of a
        // given panel.
        return panel.rootNode;
    }

    /**
     * Listeners call this to pick where a new node goes among a parent's children, using the same
     * name comparison as insertionIndex.
     */
    static int getInsertIndex(ConnectionCenterPanel panel, MutableTreeNode node, MutableTreeNode parent) {
        return panel.insertionIndex(node, parent);
    }

    static DefaultTreeModel getTreeModel(ConnectionCenterPanel panel) {
        return panel.treeModel;
    }

    static JTree getTree(ConnectionCenterPanel panel) {
        return panel.tree;
    }


    static void addNotificationLabel(ConnectionCenterPanel panel, JLabel label) {
        panel.addNotificationIcon(label);
    }

    static void removeNotificationLabel(ConnectionCenterPanel panel, JLabel label) {
        panel.removeNotificationIcon(label);
    }

    static JPanel getContentPanel(ConnectionCenterPanel panel) {
        // Returns the row that holds notification icons, not the outer panel with the label.
        return panel.notificationBar;
    }

    static JButton getScrollLeftButton(ConnectionCenterPanel panel) {
        // Null until the scroll buttons are first shown, since createScrollButtons builds them
        // lazily.
        return panel.backButton;
    }

    static JButton getScrollRightButton(ConnectionCenterPanel panel) {
        return panel.forwardButton;
    }

    static JButton getDialogParent(ConnectionCenterPanel panel) {
        // The Connections button is the dialog's parent and exists only in layout mode 0.
        return panel.connectionsButton;
    }

    static JDialog getDialog(ConnectionCenterPanel panel) {
        return panel.dialog;
    }

    static Method getSettingsMethod() {
        // May be null when the settings lookup failed or has not yet run.
        return showMethod;
    }

    static void dispatchMouse(ConnectionCenterPanel panel, MouseEvent event) {
        panel.handleMouse(event);
    }

    static ServiceNode serviceNodeAt(ConnectionCenterPanel panel, MouseEvent event) {
        return panel.findServiceNodeAt(event);
    }

    static ResourceBundle getResources(ConnectionCenterPanel panel) {
        return panel.bundle;
    }

    static ComponentDialogs getConfirmer(ConnectionCenterPanel panel) {
        // In layout mode 0 this is the ComponentDialogs built around the connections dialog, not
        // the one passed to the constructor.
        return panel.controller;
    }

    static String getKeyName(ConnectionCenterPanel panel, String name) {
        // Returns null for a null name, otherwise the engine string for the "HK_" key.
        return panel.hotkeyName(name);
    }

    static void showSessionProperties(ConnectionCenterPanel panel, SessionNode sessionNode) {
        // Shows the server, user and encryption level of the node's session in a plain message
        // dialog.
        panel.showSessionInfo(sessionNode);
    }
}
