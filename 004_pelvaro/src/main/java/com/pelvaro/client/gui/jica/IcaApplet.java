/*
 * Runs one remote session inside a Swing applet, and can also run it standalone from command-line
 * arguments. init checks the applet size and parameters, then builds the profile, the
 * SessionPanel, the Session and the SessionManager, and registers this object as the manager's
 * listener and handler. start2 and stop resume and pause the embedded session. connect opens the
 * session. stateChanged records the session state, which connect, releaseInput and isConnected
 * read. On a disconnect state the display is moved back into the page, and handleConnectionLoss
 * chooses between retrying, reconnecting, showing a message or opening a page, according to the
 * "End" parameter. The display can also move into a separate SessionFrame, and a warning panel
 * with raise and embed buttons then fills the applet.
 */
package com.pelvaro.client.gui.jica;

import com.pelvaro.ClientEngine;
import com.pelvaro.client.ClientResources;
import com.pelvaro.client.ClientSupport;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.gui.CloseConfirmation;
import com.pelvaro.client.gui.DisplayContext;
import com.pelvaro.client.gui.HostAdapter;
import com.pelvaro.client.gui.MessageButtonPanel;
import com.pelvaro.client.gui.MultiLineLabel;
import com.pelvaro.client.gui.PanelOwner;
import com.pelvaro.client.gui.PanelOwnerRegistry;
import com.pelvaro.client.gui.ReconnectDialog;
import com.pelvaro.client.gui.SessionFrame;
import com.pelvaro.client.gui.SessionPanel;
import com.pelvaro.client.gui.applet.AppletProfile;
import com.pelvaro.client.gui.application.ApplicationWindow;
import com.pelvaro.client.gui.application.ProfileParser;
import com.pelvaro.client.icaprofile.BaseProfile;
import com.pelvaro.client.icaprofile.OverrideProfile;
import com.pelvaro.client.icaprofile.Profile;
import com.pelvaro.client.icaprofile.ProfileUtil;
import com.pelvaro.client.io.hid.DefaultInputDevice;
import com.pelvaro.client.io.hid.InputDevice;
import com.pelvaro.client.io.hid.KeyActionMap;
import com.pelvaro.client.module.td.ReconnectHandler;
import com.pelvaro.client.session.Session;
import com.pelvaro.client.session.SessionException;
import com.pelvaro.client.session.SessionManager;
import com.pelvaro.client.session.SessionStateEvent;
import com.pelvaro.client.session.SessionStateListener;
import com.pelvaro.client.session.SessionWindowEvent;
import com.pelvaro.client.session.SessionWindowListener;
import com.pelvaro.client.util.ClientException;
import com.pelvaro.client.util.ComponentRegistry;
import com.pelvaro.client.util.ComponentSource;
import com.pelvaro.client.util.DriveMappingSupport;
import com.pelvaro.client.util.PrinterSupport;
import com.pelvaro.client.util.WindowUtil;

import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

import javax.swing.Icon;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * A single instance receives state and window events from the session manager, serves as its
 * reconnect handler and panel owner, and receives button commands through actionPerformed.
 */
public final class IcaApplet implements ClientEngine, ActionListener, ReconnectHandler, PanelOwner, SessionStateListener, ComponentSource, SessionWindowListener {
    private JApplet applet;
    /**
     * Set at the start of destroy so that handleConnectionLoss returns at once while the session
     * is being torn down.
     */
    private boolean closing = false;
    /**
     * Once set by the first connect it stays true, so later attempts show the connecting message
     * instead of the class-loading one.
     */
    private boolean connecting = false;
    /**
     * Set when init returns early; start2 and destroy then do nothing, because the fields they use
     * were never built.
     */
    private boolean disabled = false;

    private Profile profile;
    private SessionManager sessionManager;
    private SessionPanel displayPanel;
    private Session session;
    private InputDevice hidInput;
    /**
     * 1 means connect automatically from start2 while the state is 0; set by readParameters from
     * the "Start" parameter.
     */
    private int startMode;
    /**
     * Decoded by readParameters: 0 for Manual, 1 for Auto, 2 for Terminate and 3 for a page URL;
     * handleConnectionLoss branches on it.
     */
    private int endMode;

    /**
     * Set only when endMode is 3; it is resolved against the page's document base.
     */
    private URL endUrl = null;
    private final boolean ready = true;

    /**
     * True while displayPanel sits in separateWindow instead of the applet's content pane; stop
     * and start2 skip pausing and resuming while it is true.
     */
    private boolean windowed = false;
    private SessionFrame separateWindow;
    /**
     * Occupies the applet's center while the display is detached, and restoreEmbedded removes it
     * again.
     */
    private JComponent warningPanel;
    /**
     * Read once in init. It keeps adjustLayout out of scroll mode 0 and makes a detached window
     * open full screen.
     */
    private boolean scaled;

    /**
     * Created lazily by getProfile. While it is non-null, connect uses it instead of profile and
     * sets usingOverride; it is cleared when a connection loss is not followed by a transport
     * reconnect.
     */
    private OverrideProfile cachedProfile = null;

    /**
     * Opaque bytes stored and returned through setCookie and getCookie; they are dropped on the
     * same connection-loss path as cachedProfile.
     */
    private byte[] cookie = null;
    private boolean usingOverride = false;
    /**
     * Loaded by readRetryCount and decreased by one for each transport reconnect that
     * handleConnectionLoss starts.
     */
    private int retryCount = 0;
    /**
     * Volatile so that a flag set by requestReconnect on another thread is seen by
     * handleConnectionLoss.
     */
    private volatile boolean reconnectPending = false;
    private CloseConfirmation confirmDialog;
    /**
     * The last state delivered to stateChanged. It is volatile because connect, releaseInput and
     * isConnected may read it from other threads.
     */
    private volatile int state;

    public IcaApplet(JApplet applet) {
        this.applet = applet;
    }

    /**
     * Standalone path: parses the arguments into a profile, optionally switches to the system look
     * and feel, builds an ApplicationWindow and a Session around a new SessionManager, and
     * connects. Only the StandaloneSessionListener receives this object; none of the applet fields
     * are used.
     */
    public final void runStandalone(String[] args) throws MalformedURLException {
        PlatformInfo.initFlags();
        ClientResources.load();
        BaseProfile profile = ProfileParser.parse(args);
        if (profile.getBoolean("SystemLookAndFeel", true)) {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (java.lang.Exception ignored) {
            }
        }
        // Resources are loaded once before any profile exists and again after configure has
        // applied this profile's settings.
        ClientResources.configure(profile);
        ClientResources.load();
        // Printer and drive support are set up only when the parsed profile is a full Profile.
        if (profile instanceof Profile) {
            PrinterSupport.init((Profile) profile);
            DriveMappingSupport.init((Profile) profile);
        }
        try {
            SessionManager sm = new SessionManager();
            sm.setProfile(profile);
            sm.setInputDevice(new DefaultInputDevice(profile));
            StandaloneSessionListener sessionListener = new StandaloneSessionListener(this);
            ApplicationWindow builder = ApplicationWindow.create(sm, profile);
            String sessionName = ProfileUtil.getSessionName(profile);
            Session session = new Session(sessionName, builder.getDisplay(),
                    new HostAdapter(builder, profile), builder.getPanel(),
                    sessionListener);
            sm.setSession(session);
            sm.connect();
        } catch (ClientException e) {
            // Any ClientException during setup or connect ends the process with status 1.
            System.exit(1);
        }
    }

    /**
     * Sets up the embedded session but does not connect; start2 or the a1 command does that later.
     * Each early return leaves disabled set and the session fields null.
     */
    public void init() {

        Dimension appletSize = applet.getSize();
        // Accepted sizes are 128 to 6400 pixels wide and 128 to 4800 high, bounds included. For
        // example, 100×600 is rejected because its width is under 128, while 6400×4800 passes.
        if (appletSize.width < 128 || appletSize.height < 128
                || appletSize.width > 6400 || appletSize.height > 4800) {
            // Unrealistic applet size.
            Container cp = applet.getContentPane();
            cp.add("Center", ClientSupport.createPlaceholder());
            cp.invalidate();
            String title = ClientResources.messages.getString("ERROR");
            String message = MessageFormat.format(
                    ClientResources.messages.getString("ENG_APPLET_SIZE_WARNING"), new Object[]{
                    new Integer(appletSize.width),
                    new Integer(appletSize.height)});
            JOptionPane.showMessageDialog(applet, message, title,
                    JOptionPane.ERROR_MESSAGE);
            disabled = true;
            return;
        }

        AppletProfile props = new AppletProfile(
                applet);
        if (props.getBoolean("SystemLookAndFeel", true)) {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (java.lang.Exception ignored) {
            }
        }
        String configError = props.getParameterError();
        if (configError != null) {
            try {
                // invokeAndWait finishes the error setup on the event thread before the report is
                // queued behind it. If the wait is interrupted or the setup throws, the report is
                // still queued.
                EventQueue.invokeAndWait(
                        new ParameterErrorSetup(this, props));
            } catch (java.lang.InterruptedException ignored) {
            } catch (java.lang.reflect.InvocationTargetException ignored) {
            }
            EventQueue.invokeLater(new ParameterErrorReport(this, configError, props));
            disabled = true;
            return;
        }
        props.load();
        // From here on, profile is the applet's parameters after load; readParameters and
        // ProfileUtil read from it.
        profile = props;
        ClientResources.configure(profile);
        ClientResources.load();
        sessionManager = new SessionManager();
        // Starting at state 0 is what lets start2 take its auto-connect branch.
        state = 0;

        // Drive mapping and printing are set up only when the profile lists the matching archive.
        if (ProfileUtil.hasArchive(profile, "JICA-cdmN.jar")) {
            DriveMappingSupport.init(profile);
        }
        if (ProfileUtil.hasArchive(profile, "JICA-printerN.jar")) {
            PrinterSupport.init(profile);
        }

        readParameters();

        String sessionName = ProfileUtil.getSessionName(profile);

        displayPanel = new SessionPanel(profile);
        displayPanel.setSessionManager(sessionManager);
        applet.getContentPane().add(displayPanel, BorderLayout.CENTER);

        DisplayContext dc = displayPanel.getDisplay();
        // A dimension equal to the applet's own is replaced by -1. For example, in an 800×600
        // applet a desired 800×480 becomes -1×480.
        Dimension size = ProfileUtil.getDesiredSize(profile, appletSize.width,
                appletSize.height);

        if (size.width == appletSize.width)
            size.width = -1;
        if (size.height == appletSize.height)
            size.height = -1;
        displayPanel.setDesiredSize(size);
        scaled = ProfileUtil.isScaled(profile);

        displayPanel.setPanelOwner(this);
        displayPanel.setComponentSource(this);
        dc.addListener(new DisplayListener(this));

        AppletSessionListener sessionListener = new AppletSessionListener(this);

        session = new Session(sessionName, dc,
                new HostAdapter(applet, profile), displayPanel,
                sessionListener);

        // Listeners are registered before the session is set and activated, so state changes from
        // activation onward reach stateChanged.
        registerListeners();

        sessionManager.setSession(session);
        sessionManager.activate();

        // The frame is created hidden here and reused by each showSeparateWindow call; destroy
        // disposes of it.
        separateWindow = new SessionFrame();
        String title = sessionName + " - "
                + ClientResources.messages.getString("ENG_CITRIX_ICA_CLIENT");
        separateWindow.setTitle(title);
        separateWindow.setController(this);
        separateWindow.addWindowListener(new SeparateWindowListener(this));

        warningPanel = buildWarningPanel();

        PanelOwnerRegistry.register(this);
        ComponentRegistry.register(this);
        // The close confirmation must exist before connect, because attachHid binds a key action
        // to it.
        confirmDialog = new CloseConfirmation(
                sessionManager, "ENG_APPLET_CLOSE_CONNECTION_CONFIRM", dc,
                sessionName);
        showLoadingMessage(ClientResources.messages
                .getString("ENG_CLICK_HERE_TO_CONNECT"));

        applet.repaint();
    }

    /**
     * In state 0 it connects only when startMode is 1; in any other state it resumes the embedded
     * session. A detached session was never paused by stop, so it is left alone.
     */
    public void start2() {
        if (disabled)
            return;

        applet.requestFocus();
        switch (state) {
            case 0:
                if (startMode == 1)
                    connect();
                break;
            default:
                if (!windowed)
                    setSessionPaused(false);
                break;
        }
    }

    public void stop() {
        // Only an embedded session is paused; a session in the separate window keeps running.
        if (!windowed) {
            setSessionPaused(true);
        }
    }

    /**
     * The order matters. closing is set before the disconnect, so any connection-loss handling
     * returns early, and listeners are removed first, so the disconnect raises no stateChanged
     * here. restoreEmbedded puts a detached display back into the content pane so the remove below
     * takes it out.
     */
    public void destroy() {
        if (disabled)
            return;

        ComponentRegistry.unregister(this);

        closing = true;
        unregisterListeners();

        releaseInput();

        restoreEmbedded();
        applet.getContentPane().remove(displayPanel);
        separateWindow.dispose();

        session.dispose();

        displayPanel = null;
        separateWindow = null;
        session = null;
        profile = null;
        cachedProfile = null;
        sessionManager = null;
        warningPanel = null;
        confirmDialog = null;

        PanelOwnerRegistry.unregister(this);
    }

    /**
     * Loads SettingsDialog by name and calls its static show(Component) with the applet as parent.
     * If the class cannot be loaded or the call fails, nothing is shown and no error is reported.
     */
    public void showSettings() {
        // Show the settings dialog via reflection.
        try {
            java.lang.Class settingsClass = java.lang.Class
                    .forName("com.pelvaro.client.Ui.j2settings.SettingsDialog");
            java.lang.reflect.Method showMethod = settingsClass
                    .getMethod("show", new java.lang.Class[] { java.awt.Component.class });
            showMethod.invoke(null, new java.lang.Object[] { applet });
        } catch (java.lang.Exception ignored) {
        } catch (java.lang.ClassFormatError ignored) {
        }
    }

    public boolean isConnected() {
        // Only state 3 counts as connected.
        return state == 3;
    }

    // Private methods

    private final void connect() {
        // Each call replaces the input device: the old one is detached from the display, and a new
        // one is created, given to the manager and panel, bound and attached. A connection is
        // started only in state 0 or 5; in any other state the call just swaps the device.
        if (hidInput != null) {
            hidInput.detach(displayPanel.getDisplay());
        }
        hidInput = new DefaultInputDevice(profile);
        sessionManager.setInputDevice(hidInput);
        attachHid(hidInput);
        displayPanel.setInputDevice(hidInput);
        hidInput.attach(displayPanel.getDisplay());
        switch (state) {
            case 0:
            case 5:
                if (connecting) {
                    showLoadingMessage(ClientResources.messages
                            .getString("ENG_CONNECTING_TO_SERVER"));
                } else {
                    showLoadingMessage(ClientResources.messages
                            .getString("ENG_LOADING_CLASS_FILES"));
                    connecting = true;
                }
                try {
                    // The override profile from getProfile wins if it exists, and usesOverride
                    // reports which profile was used.
                    Profile p = cachedProfile != null ? cachedProfile : profile;
                    usingOverride = cachedProfile != null;
                    sessionManager.setProfile(p);
                    // The session is interactive unless the end mode is Auto.
                    sessionManager.setInteractive((endMode != 1));
                    sessionManager.connect();
                } catch (ClientException ex) {
                    // A failed connect only shows an error message. state is unchanged, so the
                    // next a1 command tries again.
                    showLoadingMessage(ClientResources.messages
                            .getString("ENG_CONNECTION_ERROR"));
                }
                break;
        }
    }

    private final void showLoadingMessage(String message) {
        displayPanel.showMessage(message);
    }

    private void registerListeners() {
        sessionManager.addStateListener(this);
        sessionManager.addSessionWindowListener(this);
        sessionManager.setReconnectHandler(this);
        // The base profile is set here; connect later sets the override profile instead when one
        // exists.
        sessionManager.setProfile(profile);
    }

    private void unregisterListeners() {
        sessionManager.removeStateListener((SessionStateListener) this);
        sessionManager.removeSessionWindowListener((SessionWindowListener) this);
        sessionManager.setReconnectHandler((ReconnectHandler) null);
        sessionManager.setSession((Session) null);
        // Clearing the session and profile too leaves the manager with no reference back into this
        // applet.
        sessionManager.setProfile((BaseProfile) null);
    }

    private void attachHid(InputDevice hidInput) {
        // Takes the two profile values and binds them, in reverse order, to the close
        // confirmation; getValues must return at least two entries.
        KeyActionMap hidCursor = hidInput.getKeyActions();
        String[] p = ProfileUtil.getValues(profile, 2);
        hidCursor.bind(p[1], p[0], confirmDialog);
    }

    private void readParameters() {
        // Any value other than "Auto" (case-insensitive), including a missing one, means manual
        // start.
        if ("Auto".equalsIgnoreCase(profile.getString("Start", "Manual")))
            startMode = 1;
        else
            startMode = 0;

        String end = profile.getString("End", "Manual");
        if (end.equalsIgnoreCase("Auto")) {
            endMode = 1;
        } else if (end.equalsIgnoreCase("Terminate")) {
            endMode = 2;
        } else if (end.equalsIgnoreCase("Manual")) {
            endMode = 0;
        } else {
            try {
                endMode = 3;
                endUrl = new URL(applet.getDocumentBase(), end);
            } catch (MalformedURLException ex) {
                endMode = 0;
            }
        }

        // When both are Auto, start falls back to manual, so only the end behaviour reconnects
        // automatically.
        if (startMode == 1 && endMode == 1)
            startMode = 0;
    }

    private void releaseInput() {
        // Disconnects and drops the input device only in states 1, 2 and 3; in any other state
        // nothing happens.
        switch (state) {
            case 3:
            case 2:
            case 1:
                sessionManager.disconnect();
                if (hidInput != null) {
                    hidInput.detach(displayPanel.getDisplay());
                    hidInput = null;
                }
                break;
        }
    }

    /**
     * Decides what follows a lost connection. A pending transport reconnect with retries left
     * comes first. If it is refused, or none applies, the saved cookie and override profile are
     * dropped and endMode chooses the next step.
     */
    private void handleConnectionLoss() {
        if (closing)
            return;

        boolean loop = true;
        String msg = ClientResources.messages
                .getString("ENG_CONNECTION_TERMINATED");
        String address = profile.getString("Address", null);
        // The flag is consumed and one retry is used up whether or not the countdown succeeds.
        // With retryCount at 0 the flag stays set.
        if (reconnectPending && retryCount > 0) {
            reconnectPending = false;
            retryCount--;
            int d = profile.getInt("TransportReconnectDelay", 10, 30);
            ReconnectDialog dialog = new ReconnectDialog(address, d, true);
            dialog.setOwner(applet);
            dialog.setVisible(true);
            // If countDown returns true, the session reconnects and the end-mode handling below is
            // skipped.
            if (dialog.countDown(d)) {
                loop = false;
                connect();
            }
        }

        if (loop) {
            cookie = null;
            cachedProfile = null;
            ComponentRegistry.release(this);
            switch (endMode) {
                case 0:
                    break;
                case 1:
                    int delay = profile.getInt("ReconnectDelay", 10, 5);
                    // The delay is at least 2; a configured 1 becomes 2.
                    delay = Math.max(delay, 2);
                    ReconnectDialog dialog = new ReconnectDialog(address, delay, false);
                    dialog.setOwner(applet);
                    dialog.setVisible(true);
                    // If the countdown is declined, the method falls through to the
                    // click-to-connect prompt below.
                    if (dialog.countDown(delay)) {
                        connect();
                        return;
                    }
                    break;
                case 2:
                    // Terminate shows only the terminated message, with no click-to-connect hint.
                    displayPanel.getDisplay().setCursor(Cursor
                            .getDefaultCursor());
                    showLoadingMessage(msg);
                    return;
                case 3:
                    displayPanel.getDisplay().setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    ClientSupport.pause(2);
                    displayPanel.getDisplay().setCursor(Cursor
                            .getDefaultCursor());

                    // The end page is not opened on the Mac OS native JVM, but the method still
                    // returns there.
                    if (!PlatformInfo.isMacOsNativeJvm()) {
                        applet.getAppletContext().showDocument(endUrl);
                    }
                    return;
            }
            // Reached for Manual and for a declined Auto countdown: the message offers a manual
            // reconnect.
            displayPanel.getDisplay().setCursor(Cursor
                    .getDefaultCursor());
            msg += " - "
                    + ClientResources.messages
                    .getString("ENG_CLICK_HERE_TO_CONNECT");
            showLoadingMessage(msg);
        }
    }

    /**
     * Compares the panel's preferred size with the applet's. For example, 1024×768 in an 800×600
     * applet is scrolled. An unscaled display that fits asks for display mode 1 with no scrolling;
     * otherwise a detached display asks for mode 3 and an embedded one scrolls. Returns early
     * after destroy, when displayPanel is null.
     */
    private void adjustLayout() {
        if (displayPanel == null)
            return;
        Dimension sz = displayPanel.getPreferredSize();
        Dimension os = applet.getSize();
        boolean scrolled = sz.width > os.width || sz.height > os.height;

        if (!scrolled && !scaled) {
            try {
                // The manager is read into a local and checked for null because destroy clears the
                // field.
                SessionManager sm = this.sessionManager;
                if (sm != null)
                    sm.setDisplayMode(1);
            } catch (SessionException ignored) {
            }
            displayPanel.setScrollMode(0);
        } else if (windowed) {
            try {
                SessionManager sm = this.sessionManager;
                if (sm != null)
                    sm.setDisplayMode(3);
            } catch (SessionException ignored) {
            }
        } else {
            displayPanel.setScrollMode(1);
        }
    }

    /**
     * Runs even when the display is not detached. It still removes the warning panel if present,
     * restores decoration and unpauses the session, but moves the display back only when windowed.
     */
    private void restoreEmbedded() {
        applet.getContentPane().remove(warningPanel);
        displayPanel.setDecorated(true);
        setSessionPaused(false);
        if (windowed) {
            displayPanel.setScrollMode(1);
            separateWindow.setVisible(false);
            applet.getContentPane().add(displayPanel, BorderLayout.CENTER);
            // validate and repaint are needed after the content pane changes, or the display would
            // not be laid out or drawn.
            applet.validate();
            applet.repaint();
        }
        windowed = false;
    }

    /**
     * The first call moves the display into the frame and puts the warning panel in its place in
     * the applet; later calls only repack. With full set, the frame is undecorated and sized to
     * the whole screen; otherwise it is placed near the applet.
     */
    private void showSeparateWindow(boolean full) {
        if (!windowed) {
            displayPanel.setScrollMode(2);
            displayPanel.getDisplay().invalidate();
            // A Swing component has only one parent, so adding the panel to the frame takes it out
            // of the applet's content pane.
            separateWindow.getContentPane().add(displayPanel);
            separateWindow.pack();
            WindowUtil.placeNear(separateWindow, applet);
            separateWindow.setVisible(true);
            separateWindow.pack();
            WindowUtil.placeNear(separateWindow, applet);
            applet.getContentPane().add(warningPanel, BorderLayout.CENTER);
            applet.validate();
            applet.repaint();
        } else {
            separateWindow.pack();
        }
        windowed = true;
        if (full) {
            displayPanel.setDecorated(false);
            separateWindow.setFullScreen(true);
            ClientSupport.configureWindow(separateWindow, false);
            separateWindow.setBounds(WindowUtil.getScreenBounds());
            separateWindow.validate();
        } else {
            WindowUtil.placeNear(separateWindow, applet);
        }
        separateWindow.repaint();
    }

    /**
     * Lays out a warning icon in column 0 spanning rows 1–2, with the title in row 1 and the
     * message in row 2. It wraps them in a button panel whose raise and embed buttons send a5 and
     * a4 to actionPerformed.
     */
    private JComponent buildWarningPanel() {

        WarningPanelMouseListener mouseListener = new WarningPanelMouseListener(this);

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        JPanel p = new JPanel(gridbag);

        p.setBackground(UIManager.getColor("OptionPane.background"));

        Color fg = UIManager.getColor("OptionPane.messageForeground");
        // Falls back to the general option-pane foreground when the look and feel gives no message
        // color.
        if (fg == null)
            fg = UIManager.getColor("OptionPane.foreground");

        String text = ClientResources.messages
                .getString("WARNING_SEPARATE_WINDOW_TITLE");
        JLabel title = new JLabel(text);
        Font font = UIManager.getFont("InternalFrame.titleFont");
        // Without a title font, a bold copy of the applet's own font is used.
        if (font == null) {
            Font baseFont = applet.getFont();
            font = new Font(baseFont.getName(),
                    baseFont.getStyle() | Font.BOLD, baseFont.getSize());
        }
        title.setFont(font);
        title.setForeground(fg);
        constraints.gridx = 1;
        constraints.gridy = 1;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.gridheight = 1;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets.top = 5;
        constraints.insets.left = 5;
        constraints.insets.right = 5;
        constraints.insets.bottom = 5;
        p.add(title, constraints);

        text = ClientResources.messages.getString("WARNING_SEPARATE_WINDOW");
        JComponent message = new MultiLineLabel(text, 1);
        font = UIManager.getFont("OptionPane.messageFont");
        if (font == null)
            font = UIManager.getFont("OptionPane.font");
        if (font != null)
            message.setFont(font);
        message.setForeground(fg);
        constraints.gridx = 1;
        constraints.gridy = 2;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.gridheight = 1;
        constraints.weightx = 1.0;
        // Only the message row takes extra vertical space, so the title stays one line high.
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets.top = 5;
        constraints.insets.left = 5;
        constraints.insets.right = 5;
        constraints.insets.bottom = 5;
        p.add(message, constraints);

        Icon warning = UIManager.getIcon("OptionPane.warningIcon");
        JLabel icon = new JLabel(warning);
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = 1;
        constraints.gridheight = 2;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.insets.top = 5;
        constraints.insets.left = 5;
        constraints.insets.right = 5;
        constraints.insets.bottom = 5;
        p.add(icon, constraints);

        String topButtonText = ClientResources.messages.getString("SESSION_RAISE");
        String bottomButtonText = ClientResources.messages.getString("SESSION_EMBED");
        String topAction = "a5";
        String bottomAction = "a4";
        JComponent buttonPanel = new MessageButtonPanel(p, new String[]{
                topButtonText, bottomButtonText}, new String[]{
                topAction, bottomAction}, this);
        buttonPanel.addMouseListener(mouseListener);
        return buttonPanel;
    }

    /**
     * Opens codebase/help/<language>/<name> in a named browser target. Nothing is opened on the
     * Mac OS native JVM, and a malformed URL shows a fixed error dialog.
     */
    public void showHelp(String name) {
        AppletContext ac = applet.getAppletContext();
        URL codebase = applet.getCodeBase();
        String lang = ClientResources.getLanguage();
        try {
            URL url = new URL(codebase, "help/" + lang + "/" + name);
            if (!PlatformInfo.isMacOsNativeJvm()) {
                ac.showDocument(url, "ICAClientHelp");
            }
        } catch (MalformedURLException ex1) {
            String title = ClientResources.messages.getString("ERROR");
            JOptionPane.showMessageDialog(applet, "***Error in help URL***",
                    title, JOptionPane.ERROR_MESSAGE);
        }
    }

    public Profile getProfile() {
        // Wraps the base profile on first use. From then on, connect uses the override and
        // usesOverride returns true, until a connection loss clears it.
        if (cachedProfile == null)
            cachedProfile = new OverrideProfile(profile);
        return cachedProfile;
    }

    public void requestReconnect() {
        // Only sets the flag; handleConnectionLoss acts on it, and only while retryCount is above
        // 0.
        reconnectPending = true;
    }

    public byte[] getCookie() {
        return cookie;
    }

    public void setCookie(byte[] v) {
        cookie = v;
    }

    public boolean usesOverride() {
        return usingOverride;
    }

    public void readRetryCount() {
        // Reloads the retry budget that handleConnectionLoss uses for transport reconnects.
        retryCount = profile.getInt("TransportReconnectRetries", 10, 3);
    }

    public void actionPerformed(ActionEvent e) {
        // a1 connects, a2 clears the message and asks to close, a3 and a4 request display modes 3
        // and 1, and a5 raises the separate window. Display-mode errors are ignored, and unknown
        // commands do nothing.
        String action = e.getActionCommand();
        if (action == "a1") {
            connect();
        } else if (action == "a2") {
            showLoadingMessage("");
            confirmDialog.showConfirmation();
        } else if (action == "a3") {
            try {
                sessionManager.setDisplayMode(3);
            } catch (SessionException ignored) {
            }
        } else if (action == "a4") {
            try {
                sessionManager.setDisplayMode(1);
            } catch (SessionException ignored) {
            }
        } else if (action == "a5") {
            separateWindow.toFront();
        }
    }

    public void stateChanged(SessionStateEvent evt) {
        // For states 0 and 5 it starts a DisconnectThread and re-embeds the display without
        // scrolling. The field is updated afterwards, so during that handling state still holds
        // the previous value.
        switch (evt.getState()) {
            case 0:
            case 5:
                new DisconnectThread(this).start();
                restoreEmbedded();
                displayPanel.setScrollMode(0);
                break;
        }
        state = evt.getState();
    }

    public Component getDisplayComponent() {
        return displayPanel.getDisplay();
    }

    public void sessionWindowOpened(SessionWindowEvent evt) {
    }

    public void sessionWindowEmbedded(SessionWindowEvent evt) {
        restoreEmbedded();
    }

    public void sessionWindowChanged(SessionWindowEvent evt) {
    }

    public void sessionWindowDetached(SessionWindowEvent evt) {
        // Detaching opens the window full screen only when the display is scaled.
        showSeparateWindow(scaled);
    }

    public boolean sessionWindowClosing(SessionWindowEvent evt) {
        // Always answers false to a window-closing query.
        return false;
    }

    private void setSessionPaused(boolean yes) {
        // Reads the manager into a local and checks it for null, because destroy clears the field;
        // a SessionException while pausing is ignored.
        try {
            SessionManager sm = this.sessionManager;
            if (sm != null) {
                sm.setPaused(yes);
            }
        } catch (SessionException ignored) {
        }
    }
}
