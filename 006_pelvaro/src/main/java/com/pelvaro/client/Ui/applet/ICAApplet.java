package com.pelvaro.client.Ui.applet;

import com.pelvaro.client.AppletRegistry;
import com.pelvaro.client.ClientFlags;
import com.pelvaro.client.LocaleResources;
import com.pelvaro.client.ProxyUtils;
import com.pelvaro.client.Ui.CloseConfirmDialog;
import com.pelvaro.client.Ui.DisplayArea;
import com.pelvaro.client.Ui.FocusManager;
import com.pelvaro.client.Ui.MainPanel;
import com.pelvaro.client.Ui.SeparateWindowFrame;
import com.pelvaro.client.Ui.SessionController;
import com.pelvaro.client.Ui.StatusLogger;
import com.pelvaro.client.Ui.ViewListener;
import com.pelvaro.client.icaprofile.HostProfile;
import com.pelvaro.client.icaprofile.ICAProfile;
import com.pelvaro.client.icaprofile.ProfileUtil;
import com.pelvaro.client.io.hid.HidDispatcher;
import com.pelvaro.client.io.hid.InputBinder;
import com.pelvaro.client.io.hid.InputHandler;
import com.pelvaro.client.module.td.InputEventListener;
import com.pelvaro.client.session.HidDispatcherFactory;
import com.pelvaro.client.session.Session;
import com.pelvaro.client.session.SessionConnection;
import com.pelvaro.client.session.SessionState;
import com.pelvaro.client.session.SessionStateListener;
import com.pelvaro.client.util.ConnectionException;
import com.pelvaro.client.util.ConnectionManager;
import com.pelvaro.client.util.SessionEventListener;
import com.pelvaro.client.util.ShutdownTimer;
import com.pelvaro.client.util.StatusSink;
import com.pelvaro.client.util.WindowLayout;
import com.pelvaro.client.widgets.Dialogs;
import com.pelvaro.client.widgets.HostWindowSupplier;
import com.pelvaro.client.widgets.IconPanel;
import com.pelvaro.client.widgets.MessageText;
import com.pelvaro.client.widgets.ReconnectDialog;
import com.pelvaro.client.widgets.WarningPanel;

import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;

/**
 * Main class of the <code>ICAClient</code> applet.
 * The rest of the behaviour is implemented in the subclasses.
 */
abstract public class ICAApplet extends AppletBase
	implements
		ActionListener,
		SessionEventListener,
		InputEventListener,
		ViewListener,
		StatusLogger,
		SessionController,
		SessionStateListener,
		StatusSink
{

    /**
     * Upper bound for EndSessionTimeout, in seconds: 5*60 = 300.
     */
    private static final int MAX_END_SESSION_TIMEOUT = 5*60;

	private static final char DOT_SEPARATOR = '.';

	// Path from URL of web page to the help subdirectory
	private static final String HELP_PATH = "help/";


    /**
     * Stored from SessionState.getState(). In onSessionStateChanged, state 0 means idle.
     */
    private static final int STATE_IDLE =0;
	private static final int STATE_CONNECTING =1;
	private static final int STATE_RECONNECTING =2;
	private static final int STATE_CONNECTED =3;


    // Set when applet is destroyed
    private boolean destroyed = false;

    // Set if normal reconnect is disabled and the user should manually press [CONNECT]
    private boolean reconnectPrompt = false;

    // Set when first connect started (to alter status message)
    private boolean connectStarted = false;

    // The profile as it was when applet was initialized
	private ICAProfile profile;

	// Object to do session management
	private Session sessionManager = new Session();

	// Application window
	private MainPanel mainPanel;

	// Profile settings
	private int startMode;		// 1 = auto, 0 = manual
	private int endMode;			// 0 = manual, 1 = auto, 2 = terminate, 3 = URL
	private URL terminateUrl = null;
	private ShutdownTimer stopTimer;
	private int endSessionTimeout;	// Timeout for ending session when applet stops, in msec

	// Hardcoded stuff
	private final boolean supportsEmbedding = true;

	// Display
	private boolean detached = false;

	// Frame that holds display panel when it is detached.
	private final SeparateWindowFrame separateWindow = new SeparateWindowFrame();

	// Layout of applet: when display is detached, a warning is shown in the applet window
	private Component warningPanel;

	/**
	 * Created lazily by getSessionProfile and used by connect in place of profile.
	 * handleDisconnect clears it when giving up.
	 */
	private HostProfile overrideProfile = null;
	private byte[] savedBytes = null;
	private boolean usingOverride = false;
	private int reconnectRetries = 0;
	private volatile boolean transportLost = false;

	// close connection confirmation dialog
    private CloseConfirmDialog closeConfirm;

    // Current state of connection (STATE_XXX)
	private volatile int state = STATE_IDLE;

	public ICAApplet() {
		setLayout(new BorderLayout());
	}


	/**
	 * Only starts from idle; calls while connecting or connected are ignored. The first call shows
	 * "loading class files", later calls show "connecting".
	 */
	private final void connect() {
		if (state != STATE_IDLE)
			return;

		if (connectStarted)
			setStatus(LocaleResources.engineStrings.getString("ENG_CONNECTING_TO_SERVER"));
		else {
			setStatus(LocaleResources.engineStrings.getString("ENG_LOADING_CLASS_FILES"));
			connectStarted=true;
		}

		try {
			ICAProfile p =
				(overrideProfile != null) ? overrideProfile : profile;
			// Records which profile this attempt used; isUsingOverride reports it.
			usingOverride = (overrideProfile != null);
			sessionManager.setProfile(p);
			sessionManager.start();
		} catch (ConnectionException e) {
			setStatus(LocaleResources.engineStrings.getString("ENG_CONNECTION_ERROR"));
		}
	}

	private final void setStatus(String text) {
		mainPanel.setStatusText(text);
	}


	protected void log(String key, String text) {
		profile.setValue(key,text);
	}

	public void showHelp(String page, Locale locale) {
		AppletContext context = this.getAppletContext();
		URL codebase = this.getCodeBase();
		String language = LocaleResources.normalizeLanguage(locale.getLanguage());
		URL helpURL;

		try {
			// Builds <codebase>help/<language>/<page>.
			helpURL = new URL(codebase, HELP_PATH + language + "/" + page);
			if (!ClientFlags.isPopupSuppressed())
				context.showDocument(helpURL, "ICAClientHelp");
		} catch (MalformedURLException e) {
			String caption = LocaleResources.engineStrings.getString("ENG_ERROR_TITLE");
			Dialogs.showError(ProxyUtils.getWindowOf(this), caption, "***Error in help URL***");
		}
	}

	/**
	 * Determines whether we should act as non-privileged applet or not depending on
	 * NonPrivilegedApplet HTML parameter: the result is true only if it equals "true"
	 * ignoring case, otherwise false
	 * @return true if applet should be non-privileged or false otherwise
	 */
	protected boolean isNonPrivileged() {
		String param = this.getParameter("NonPrivilegedApplet");		
		return ((param != null) && param.equalsIgnoreCase("true"));				 
	}
	/**
	 * Initializes the applet.
	 */
	protected void initialize() {
		super.initialize();

		AppletRegistry.setApplet(this);

		setBackground(Color.white);

		// Load strings for the init pane (before we know the language name)
		LocaleResources.loadEngineStrings(Locale.getDefault());

		AppletICAProfile appletProfile = new AppletICAProfile(this);
		// TWI mode is forced on, so TWIMode* lookups always report "Off" in this applet.
		appletProfile.enableTwiMode();
		profile = appletProfile;

		// Get locale from the profile
        Locale locale = LocaleResources.resolveLocale(profile, this);

		// Reload strings for the chosen locale
		LocaleResources.loadEngineStrings(locale);
		setLocale(locale);


		// The value is in seconds and is multiplied by 1000 for the timer, e.g. 10 becomes 10000
		// ms.
		endSessionTimeout = profile.getIntValue("EndSessionTimeout",10,MAX_END_SESSION_TIMEOUT)*1000;

		// Read profile values that are needed directly
		readSessionSettings();

		// Get the title that will be used for window's title bar and display menu item.
		String appTitle = ProfileUtil.getTitle(profile);

		mainPanel = new MainPanel(profile);
		mainPanel.setLocale(locale);
		mainPanel.setSession(sessionManager);
		add("Center", mainPanel);

		// Display area of the main panel
		DisplayArea displayPanel = mainPanel.getDisplay();

		// Get applet's size and the size requested by the profile.
		Dimension initialSize = getSize();
		Dimension pageSize = ProfileUtil.getDesiredSize(profile,initialSize.width, initialSize.height);

		// Just in case applet is given a silly size in the web page, don't allow any
		// dimension < 15 or larger than 6400 x 4800.
		if (initialSize.width < 15 || initialSize.height < 15
			|| initialSize.width > 200 * 32 || initialSize.height > 200 * 24) {
			Dialogs.showWarning(this,
				LocaleResources.engineStrings.getString("ENG_ERROR_TITLE"),
				MessageFormat.format(
					LocaleResources.engineStrings.getString("ENG_APPLET_SIZE_WARNING"),
					new Object[] { new Integer(initialSize.width), new Integer(initialSize.height)}));
			// Clamps the requested size to 15..6400 wide and 15..4800 high. A request of 8000 x 10
			// becomes 6400 x 15.
			pageSize.width = Math.max(15, Math.min(200 * 32, pageSize.width));
			pageSize.height = Math.max(15, Math.min(200 * 24, pageSize.height));
		} else {
			// A dimension equal to the applet size is given as -1.
			if (pageSize.width == initialSize.width)
				pageSize.width = -1;
			if (pageSize.height == initialSize.height)
				pageSize.height = -1;
		}

		mainPanel.setPageSize(pageSize);
		mainPanel.setController((SessionController) this);
		mainPanel.setActionListener((ActionListener) this);
		mainPanel.setApplet(this);
		displayPanel.setScreenListener(new ScreenListener(this));

		StateListener controlListener = new StateListener(this);
		SessionConnection connection =
			new SessionConnection(
				appTitle,
				displayPanel,
				new HostWindowSupplier(this),
				this,
				displayPanel,
				controlListener);

		sessionManager.addEventListener((SessionStateListener)this);
		sessionManager.addInputListener((InputEventListener)this);
		sessionManager.setDisplay(connection);
		sessionManager.setProfile(profile);

		separateWindow.setTitle(appTitle);
		separateWindow.setApplet(this);

		// Open a "warning" applet-center panel that is shown when display panel is detached.
		warningPanel = createWarningPanel();

		FocusManager.install(this);
		ConnectionManager.getInstance().register(this);


		//Get input handler.
		HidDispatcher dispatcher =
			HidDispatcherFactory.createHidDispatcher(profile);

        sessionManager.setHidDispatcher(dispatcher);
		
        // Must exist before configureInput, which binds it to hotkey 2.
        closeConfirm = new CloseConfirmDialog(sessionManager, "ENG_APPLET_CLOSE_CONNECTION_CONFIRM", displayPanel, appTitle);
		// Set up the hotkeys.
		configureInput(dispatcher);

		// Register the display area with the input dispatcher
		dispatcher.attach(displayPanel);

		setStatus(LocaleResources.engineStrings.getString("ENG_CLICK_HERE_TO_CONNECT"));
		repaint();
	}

	private void configureInput(HidDispatcher dispatcher) {
		InputBinder binder = dispatcher.getInputBinder();
		String[] comboKeys;

		// getHotkey returns a pair; element 1 goes first to bind. Hotkey 3 opens the input
		// handler, hotkey 2 the close confirmation.
		comboKeys = ProfileUtil.getHotkey(profile, 3);
		binder.bind(comboKeys[1], comboKeys[0], createInputHandler());

		comboKeys = ProfileUtil.getHotkey(profile, 2);
		binder.bind(comboKeys[1], comboKeys[0], closeConfirm);
	}
	/**
	 * Start is "Auto" or manual. End is Auto, Manual, Terminate, or else a URL relative to the
	 * page; an unparsable URL means manual. Auto start combined with auto end is reduced to manual
	 * start.
	 */
	private void readSessionSettings() {
		String startupAction = profile.getValue("Start", "Manual");

		if ("Auto".equalsIgnoreCase(startupAction))
			startMode = 1;
		else
			startMode = 0;

		String endAction = profile.getValue("End", "Manual");

		if (endAction.equalsIgnoreCase("Auto"))
			endMode = 1;
		else if (endAction.equalsIgnoreCase("Manual"))
			endMode = 0;
		else if (endAction.equalsIgnoreCase("Terminate"))
			endMode = 2;
		else { // Must be an URL
			try {
				endMode = 3;
				terminateUrl = new URL(this.getDocumentBase(), endAction);
			} catch (MalformedURLException e) {
				endMode = 0;
			}
		}

		// If we have only "auto" options, then treat as manual only
		if (startMode == 1 && endMode == 1)
			startMode = 0;
	}

	/**
	 * Called when the applet is made visible or after it is first started
	 */
	public void start() {
		// Hands the work to a StartThread so that start() returns at once.
		StartThread thread = new StartThread(this, "ICAApplet start Thread");
		thread.start();
	}

	/**
	 * Automatically called when the applet is no longer visible.
	 * If necessary, start the timer to terminate an idle session.
	 */
	public void stop() {
		// The idle timer runs only while a session is active. On expiry, onTimerExpired
		// disconnects without reconnecting.
		if (state == STATE_CONNECTING
			|| state == STATE_RECONNECTING
			|| state == STATE_CONNECTED) {
			stopTimer =
				new ShutdownTimer(this, endSessionTimeout, "ICAApplet.Timer");
			stopTimer.start();
		}
	}

	public void destroy() {
		ConnectionManager.getInstance().unregister(this);

		// The field is cleared before cancelling, so a timer that fires now fails the timer ==
		// stopTimer check in onTimerExpired.
		ShutdownTimer timer = stopTimer;
		stopTimer = null;

		if (timer != null)
			timer.cancel();

		// Set before disconnecting, so handleDisconnect returns at once instead of using fields
		// nulled below.
		destroyed = true;
		disconnectSession();

		// Deallocate stuff created during initialize()
		profile = null;
		overrideProfile = null;
		sessionManager = null;

		// Brings mainPanel back from the separate window before it is removed and the window is
		// disposed.
		dockPanel();
		remove(mainPanel);
		mainPanel = null;
		separateWindow.dispose();
		closeConfirm = null;

		System.gc();
	}

	private void disconnectSession() {
		if (state == STATE_CONNECTED
            || state == STATE_RECONNECTING
            || state == STATE_CONNECTING)
        {
			sessionManager.stop();
        }
	}


	/**
	 * Handles the end of a session: retries the transport, reconnects or applies the end action.
	 */
	private void handleDisconnect() {
		if (destroyed)
			return;
		// Set by the idle timer. That disconnect only shows the connect prompt, with no reconnect
		// and no end action.
		if (reconnectPrompt) {
			reconnectPrompt = false;
			setStatus(LocaleResources.engineStrings.getString("ENG_CLICK_HERE_TO_CONNECT"));
			return;
		}
		String message = LocaleResources.engineStrings.getString("ENG_CONNECTION_TERMINATED");
		boolean giveUp = true;
		String server = profile.getValue("Address", null);
		// Each transport drop uses one retry. readReconnectRetries restores the count.
		if (transportLost && reconnectRetries > 0) {
			transportLost = false;
			--reconnectRetries;
			int reconnectDelay =
				profile.getIntValue("TransportReconnectDelay", 10, 30);

			ReconnectDialog dialog =
				new ReconnectDialog(server, reconnectDelay, true);

			// Listen for user's response
			dialog.setListener(this);
			dialog.setVisible(true);

			// On accept, reconnects keeping the override profile and saved bytes. On decline,
			// giveUp stays true and the end action below runs.
			if (dialog.awaitReconnect(reconnectDelay)) {
				giveUp = false;
				connect();
			}
		}
		if (giveUp) {
			// Giving up discards saved bytes and the override profile, so the next connect uses
			// the applet profile.
			savedBytes = null;
			overrideProfile = null;

			ConnectionManager.getInstance().deactivate(this);

			// Modes 0 and unknown values show the message with the connect prompt. Mode 2 shows
			// only the message. Mode 3 opens terminateUrl after a pause. Mode 1 offers a reconnect
			// dialog.
			switch (endMode) {
				default:
					/* fall through */
				case 0 :
					break;
				case 2 :
					mainPanel.getDisplay().setCursor(Cursor.getDefaultCursor());
					setStatus(message);
					return;
				case 3 :
					mainPanel.getDisplay().setCursor(new Cursor(Cursor.WAIT_CURSOR));
					ProxyUtils.pause(2);
					mainPanel.getDisplay().setCursor(Cursor.getDefaultCursor());

					if (!ClientFlags.isPopupSuppressed())
						this.getAppletContext().showDocument(terminateUrl);
					return;

				case 1 :
					int reconnectDelay =
						Math.max(profile.getIntValue("ReconnectDelay", 10, 5), 2);

					ReconnectDialog dialog =
						new ReconnectDialog(server, reconnectDelay, false);

					// Listen for user's response
					dialog.setListener(this);
					dialog.setVisible(true);

					if (dialog.awaitReconnect(	reconnectDelay)) {
						connect();
						return;
					}
					break;
			}
			mainPanel.getDisplay().setCursor(Cursor.getDefaultCursor());
			setStatus(message + " - " + LocaleResources.engineStrings.getString("ENG_CLICK_HERE_TO_CONNECT"));
		}
	}

	/**
	 * Check whether we can open panel in applet window, or should use a separate window
	 */
	private void updateLayout() {
		if (mainPanel == null)
			return;

		Dimension needed = mainPanel.getPreferredSize();
		Dimension avail = getSize();
		// Detach when the preferred size exceeds the applet in either dimension.
		boolean shouldDetach = (needed.width > avail.width || needed.height > avail.height);

        // Embed mode 0 means the panel fits. When it does not fit, mode 1 is used while still
        // docked; undockPanel sets mode 2.
        if (!shouldDetach) {
			dockPanel();
            mainPanel.setEmbedMode(0);
        } else {
            if (detached) {
                undockPanel();
            } else {
                mainPanel.setEmbedMode(1);
            }
        }
    }

	private void dockPanel() {
		remove(warningPanel);
		if (detached) {
			mainPanel.setEmbedMode(1);
			separateWindow.setVisible(false);

			add("Center", mainPanel);
			validate();
		}
		detached = false;
	}

	private void undockPanel() {
		if (!detached) {
			// Pack and position are repeated after show(), because frame insets are only known
			// once the window is displayed.
			mainPanel.setEmbedMode(2);
 			mainPanel.getDisplay().invalidate();
			separateWindow.add(mainPanel);
			separateWindow.pack();
			WindowLayout.position(separateWindow, this);
			separateWindow.show();
			separateWindow.pack();
			WindowLayout.position(separateWindow, this);
			add("Center", warningPanel);
			validate();
		} else
			separateWindow.pack();
		detached = true;
		WindowLayout.position(separateWindow, this);
	}

	/**
	 *  Create a panel that will be displayed in the applet window when the
	 *  connection view panel is open in a separate window.
	 */
	private Component createWarningPanel() {
		// The same listener goes on the panel and each child, since clicks on a child are not
		// delivered to its parent.
		FrameRaiser rapel = new FrameRaiser( this );
		
		Panel warningPanel = new Panel(new BorderLayout());
		warningPanel.addMouseListener(rapel);

		Panel inner = new Panel(new BorderLayout());
		warningPanel.add("Center", inner);
		String s = LocaleResources.engineStrings.getString("WARNING_SEPARATE_WINDOW");
		Component c = new MessageText(s);

		c.addMouseListener(rapel);
		inner.add("South", c);

		Image image = ProxyUtils.loadImage("com/pelvaro/client/warning.gif");

		if (image != null) {
			int position = 33; // Pixels, warning icon.
			int yoff = 15; // Pixels, white space around icon image
			c = new IconPanel(image, position, position, yoff,false);
			c.addMouseListener(rapel);
			inner.add("West", c);
		}
		// Display logo image
		image = ProxyUtils.loadImage("com/pelvaro/client/icalogo.gif");

		if (image != null) {
			int position = 310; // Pixels, width of the image.
			int yoff = 149; // Pixels, height of the image.
			c = new IconPanel(image, position, yoff, 15,false);
			c.addMouseListener(rapel);
			inner.add("Center", c);
		}

		// Show buttons at bottom

		Panel bottomPanel = new Panel();
		bottomPanel.setBackground(SystemColor.control);
		Button button = new Button(LocaleResources.engineStrings.getString("SESSION_RAISE"));
		// actionPerformed handles these commands: "a5" raises the separate window, "a4" docks the
		// panel.
		button.setActionCommand("a5");
		button.addActionListener(this);
		Button button2 = new Button(LocaleResources.engineStrings.getString("SESSION_EMBED"));
		button2.setActionCommand("a4");
		button2.addActionListener(this);
		bottomPanel.add(button);
		bottomPanel.add(button2);
		warningPanel.add("South", bottomPanel);
		return new WarningPanel(warningPanel, 2);
	}

	private InputHandler createInputHandler() {
		return new InputHandlerImpl(this);
	}

	/**
	 * Shows a message in the main panel.
	 */
	public void showMessage(String msg, boolean isServerMessage, int flushDisplay) {
		mainPanel.showMessage( msg, isServerMessage, flushDisplay);
	}

	public void onTimerExpired(ShutdownTimer timer) {
		// Only the current timer acts; a replaced or cancelled timer that fires late is ignored.
		if (timer == stopTimer) {
			// Disable reconnection and disconnect
			reconnectPrompt = true;
			disconnectSession();

			// Clear timer
			timer.cancel();
			stopTimer = null;
		}
	}

	/**
	 * @return profile that will be used to initiate a connection to host,
	 * 			a copy of the applet profile created on first use
	 */
	public ICAProfile getSessionProfile() {
		// The copy persists until handleDisconnect gives up or the applet is destroyed.
		if (overrideProfile == null)
			overrideProfile = new HostProfile(profile);
		return overrideProfile;
	}

	/**
	 * Indicate that transport was broken and should attempt to reconnect, if retries allowed.
	 */
	public void markTransportLost() {
		transportLost = true;
	}

	/**
	 * @return byte[] that contains bytes that should be sent immediately after starting
	 *  			session.  May be null.
	 */
	public byte[] getSavedBytes() {
		return savedBytes;
	}

	/**
	 * @param bytes	are the bytes to be sent after starting the session
	 */
    public void setSavedBytes(byte[] bytes) {
    	savedBytes = bytes;
    }

	/**
	 * @return boolean true if connection was started with the session profile copy
	 */
	public boolean isUsingOverride() {
		return usingOverride;
	}

	public void readReconnectRetries() {
		reconnectRetries =
			profile.getIntValue("TransportReconnectRetries", 10, 3);
    }
	/**
	 * Executed when a button on the warning panel or the reconnect dialog is pushed.
	 */
	public void actionPerformed(ActionEvent event) {
		String cmd = event.getActionCommand();
		// "a1" starts the session, "a2" asks to close, "a3" detaches, "a4" docks, "a5" raises the
		// separate window.
		if (cmd == "a1") {
			try {
				sessionManager.start();
			} catch (ConnectionException e) {
				showStatusText(LocaleResources.engineStrings.getString("ENG_CONNECTION_ERROR"));
			}
		} else if (cmd == "a2") {
			setStatus("");
			closeConfirm.prompt();
		} else if (cmd == "a3")
			undockPanel(); // Separate window
		else if (cmd == "a4")
			dockPanel();
		else if (cmd == "a5")
			separateWindow.toFront(); // Separate window
	}

	public void onSessionStateChanged(SessionState sessionState) {
		switch (sessionState.getState()) {
			// State 0 (idle) docks the panel and starts a ConnectThread. state is updated after
			// the switch, so code run here still sees the previous state.
			case 0 :
				new ConnectThread(this).start();
				dockPanel();
				mainPanel.setEmbedMode(0);
				break;

            default :
                break;
		}
		state = sessionState.getState();
	}

	public final void showStatusText(String message) {
		showStatus(message);
	}

	public boolean isConnected() {
		return state == STATE_CONNECTED;
	}

	/**
	 * return reference to component displaying the screen
	 */
	public Component getSessionComponent() {
		return mainPanel.getDisplay();
	}

	public Window getWindow() {
		return ProxyUtils.getWindowOf(this);
	}

	// Access for the helper classes of this package

	static void callUpdateLayout(ICAApplet applet) {
		applet.updateLayout();
	}

	static int getState(ICAApplet applet) {
		return applet.state;
	}

	static int getStartMode(ICAApplet applet) {
		return applet.startMode;
	}

	static void callConnect(ICAApplet applet) {
		applet.connect();
	}

	static ShutdownTimer getStopTimer(ICAApplet applet) {
		return applet.stopTimer;
	}

	static ShutdownTimer setStopTimer(ICAApplet applet, ShutdownTimer timer) {
		applet.stopTimer = timer;
		return timer;
	}

	static SeparateWindowFrame getFrameOf(ICAApplet applet) {
		return applet.separateWindow;
	}

	static MainPanel getMainPanel(ICAApplet applet) {
		return applet.mainPanel;
	}

	static void callDockPanel(ICAApplet applet) {
		applet.dockPanel();
	}

	static boolean isDetached(ICAApplet applet) {
		return applet.detached;
	}

	static void callUndockPanel(ICAApplet applet) {
		applet.undockPanel();
	}

	static void callHandleDisconnect(ICAApplet applet) {
		applet.handleDisconnect();
	}
}
