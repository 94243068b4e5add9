/*
 * Runs a remote session either as a program through main or as an applet. In the applet,
 * setupApplet builds the profile, SessionManager, display panel, connection context, detached
 * frame and warning panel that every later method relies on. connect rebuilds HID input and hands
 * the manager the base or per-session profile; the manager reports back through onStateChanged,
 * the reconnect callbacks and the display callbacks. handleDisconnect chooses between a transport
 * reconnect, the End-mode action and a manual prompt. If setupApplet rejects the applet size,
 * start and destroy return at once.
 */
package com.pelvaro;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.Ui.ConfirmDialog;
import com.pelvaro.client.Ui.DisplayCanvas;
import com.pelvaro.client.Ui.DisplayPanel;
import com.pelvaro.client.Ui.DetachedFrame;
import com.pelvaro.client.Ui.ListenerRegistry;
import com.pelvaro.client.Ui.LocaleListener;
import com.pelvaro.client.Ui.MessageSink;
import com.pelvaro.client.Ui.StatusSink;
import com.pelvaro.client.Ui.applet.AppletICAProfile;
import com.pelvaro.client.Ui.applet.ProxyApplet;
import com.pelvaro.client.Ui.application.CommandFrame;
import com.pelvaro.client.Ui.application.ConfigStore;
import com.pelvaro.client.Ui.application.SessionWindow;
import com.pelvaro.client.icaprofile.DelegatingProfile;
import com.pelvaro.client.icaprofile.IcaProfileHelper;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.icaprofile.IcaProfileWriter;
import com.pelvaro.client.io.hid.HidController;
import com.pelvaro.client.io.hid.KeyEventSink;
import com.pelvaro.client.module.td.ReconnectListener;
import com.pelvaro.client.session.ConnectionContext;
import com.pelvaro.client.session.DisplayStateListener;
import com.pelvaro.client.session.EventHandler;
import com.pelvaro.client.session.Factories;
import com.pelvaro.client.session.SessionEvent;
import com.pelvaro.client.session.SessionException;
import com.pelvaro.client.session.SessionManager;
import com.pelvaro.client.session.StateChange;
import com.pelvaro.client.util.ClientSetup;
import com.pelvaro.client.util.DriveDetectionLoader;
import com.pelvaro.client.util.IMEHandler;
import com.pelvaro.client.util.LocalizedException;
import com.pelvaro.client.util.Restorable;
import com.pelvaro.client.util.ScreenBounds;
import com.pelvaro.client.util.WindowDecorations;
import com.pelvaro.client.widgets.ComponentDialogs;
import com.pelvaro.client.widgets.Dialogs;
import com.pelvaro.client.widgets.GroupBox;
import com.pelvaro.client.widgets.ImageCanvas;
import com.pelvaro.client.widgets.MultiParagraphCanvas;
import com.pelvaro.client.widgets.ReconnectFrame;

import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;

/**
 * This class manages the ICAClient applet and contains event handling and
 * controls for the ICAClient.
 */
public final class JICA extends ProxyApplet implements
        ActionListener,
        ReconnectListener,
        LocaleListener,
        MessageSink,
        StatusSink,
        EventHandler,
        Restorable,
        DisplayStateListener
{
    private final static char DOT = '.';
    /**
     * Help pages are looked up under this directory relative to the code base.
     */
    private static final String HELP_DIR = "help/";

    // Connection states.
    private static final int STATE_IDLE = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_CONNECTING = 2;
    /**
     * connectionState stores the raw value from onStateChanged, so these constants must match the
     * manager's state numbers; 0 (idle) is also the state onStateChanged acts on.
     */
    private static final int STATE_CONNECTED = 3;

    private boolean destroyed = false; // set when destroy is called

    /**
     * The first connect shows the loading-class-files status and sets this; every later connect
     * shows the connecting status instead.
     */
    private boolean loadingStarted = false;
    private boolean sizeRejected = false; // set when applet rejects itself
    // because height or width out of range
    private IcaProfileWriter profile;
    private SessionManager connectionManager;
    private DisplayPanel view;
    private ConnectionContext session;
    private HidController hidHandler; // handles HID input
    /**
     * 1 means automatic start and 0 manual; set by loadStartEndModes and read by other classes
     * through getStartMode.
     */
    private int startMode;
    /**
     * 0 manual, 1 auto, 2 terminate, 3 URL; set by loadStartEndModes, and handleDisconnect
     * switches on it when a session ends.
     */
    private int endMode;
    private URL endUrl = null; // target URL when End names a URL

    private final boolean enabledFlag = true;

    private boolean separate = false; // are we running in a separate window?
    private DetachedFrame detachedWindow; // separate application frame.
    private Component warningPanel; // warning panel occupies this applet in

    // separate mode.
    private boolean fitToWindow; // is the session resizable within the applet?

    /**
     * Per-session profile created on demand by getProfile. It is cleared when a session
     * ends so that the next connection falls back to profile.
     */
    private DelegatingProfile alternateProfile = null;
    /**
     * Bytes stored by onReceive and returned by getHandshake; cleared when handleDisconnect ends
     * the session and kept across a transport reconnect.
     */
    private byte[] sessionData = null;
    /**
     * True when the last connect used alternateProfile; isReconnectEnabled returns it.
     */
    private boolean usingAlternateProfile = false;
    /**
     * This count is only decremented in handleDisconnect. It is refilled from the profile by
     * onEstablished.
     */
    private int reconnectRetries = 0;
    /**
     * Volatile because onTransportFailure may be called from a session thread, and handleDisconnect
     * reads and clears it.
     */
    private volatile boolean reconnectPending = false;
    /**
     * Used both by the a2 command and by the hotkey that configureHid maps, so it must exist
     * before the first connect.
     */
    private ConfirmDialog closeConfirm;

    /**
     * Written only in onStateChanged and read by connect, disconnectSession, isConnected and
     * getConnectionState; volatile so each reader sees the latest write.
     */
    private volatile int connectionState;

    public JICA()
    {
        super();

        // BorderLayout is needed because the stripe canvas, the view and the warning panel are
        // each added at CENTER.
        Container c = getContentPane();
        c.setLayout(new BorderLayout());
    }

    //Entry point when run as an application.
    public static final void main(String[] args) throws IOException
    {
        PlatformInfo.detectPlatform();

        // The parsed arguments serve as the profile for the whole standalone run.
        ConfigStore store = ConfigStore.fromArgs(args);

        // Strings are loaded before anything is shown, including the usage text below.
        Locale locale = LocaleManager.resolveLocale(store, null);
        LocaleManager.loadEngineStrings(locale);

        // -?, -help or -h shows the usage text instead of a session, and ends when it is closed;
        // it is tested before -guicmdline.
        if (store.hasSection("?") || store.hasSection("help") || store.hasSection("h"))
        {
            Dialogs.showWarning(null, LocaleManager.engineStrings.getString("ENG_USAGE_TITLE"),
                    LocaleManager.engineStrings.getString("ENG_USAGE_TEXT"));
            System.exit(0);
        }

        if (needGuiCmdLine(args))
        {
            // The command-line window takes over and main returns without connecting.
            new CommandFrame(args).show();
            return;
        }

        // Client setup and drive detection take a writable profile, so they run only when the
        // store is an IcaProfileWriter.
        if (store instanceof IcaProfileWriter)
        {
            ClientSetup.apply((IcaProfileWriter) store);
            DriveDetectionLoader.runDriveDetection((IcaProfileWriter) store);

        }
        try
        {
            SessionManager module = new SessionManager();
            module.setProfile(store);
            // The HID dispatcher is built from the same store, so its settings follow the
            // arguments.
            module.setHidDispatcher(Factories.create(store));

            BrowserLauncher u = new BrowserLauncher();

            // The session window supplies the canvas and panel that the connection context below
            // draws into.
            SessionWindow win = SessionWindow.open(module, store);
            String title = IcaProfileHelper.getWindowTitle(store);
            ConnectionContext dsp =
                    new ConnectionContext(
                    title,
                    win.getCanvas(),
                    new ComponentDialogs(win),
                    win.getPanel(),
                    win.getCanvas(),
                    u);


            module.setDisplay(dsp);
            module.enableConnectOnStart();
            // Connect-on-start is enabled before connect, the same order setupApplet follows for
            // the applet.
            module.connect();
        } catch (LocalizedException e)
        {
            // A localized failure ends the program with status 1 and shows no message here.
            System.exit(1);
        }

    }

    // The GUI command line is shown when no arguments are given, only the CDM prompt flag is given, or -guicmdline is present.
    private static boolean needGuiCmdLine(String[] args) {
        // For example, only "-CDMPromptAlways:false" gives true, that flag plus any other argument
        // gives false, and "host -GUICMDLINE" gives true because that match ignores case while the
        // prompt flag must match exactly.
        boolean isGuiCmdMode = false;
        int argCount = args.length;
        if (argCount == 0) {
            return true;
        }
        if (argCount == 1 && args[0].equals("-CDMPromptAlways:false")) {
            return true;
        } else {
            int i = 0;
            while (i < argCount) {
                if ("-guicmdline".equalsIgnoreCase(args[i])) {
                    isGuiCmdMode = true;
                    break;
                }
                i++;
            }
        }
        return isGuiCmdMode;
    }

    /**
     * connect the client to the host
     */
    private final void connect()
    {
        // The old handler is detached from the canvas before a new one replaces it, so the canvas
        // is not left attached to the previous handler.
        if (hidHandler != null)
        {
            hidHandler.detach(view.getDisplayCanvas());
        }
        // The handler is rebuilt from the base profile on every call, even when a connection is
        // already under way and the method returns below.
        hidHandler = Factories.create(profile);

        connectionManager.setHidDispatcher(hidHandler);

        // map the conflict hotkey
        configureHid(hidHandler);
        view.setHidController(hidHandler);

        hidHandler.attach(view.getDisplayCanvas());
        // Only an idle session starts a new connection; in any other state connect stops after
        // rewiring HID.
        if (connectionState != STATE_IDLE)
        {
            return;
        }

        if (loadingStarted)
        {
            setStatus(LocaleManager.engineStrings
                    .getString("ENG_CONNECTING_TO_SERVER"));
        } else
        {
            setStatus(LocaleManager.engineStrings
                    .getString("ENG_LOADING_CLASS_FILES"));
            loadingStarted = true;
        }

        try
        {
            // Use the alternate profile (if there is one) for this connect attempt.
            IcaProfileWriter p =
                    alternateProfile != null ? (IcaProfileWriter) alternateProfile : profile;
            // Recorded before connecting so isReconnectEnabled reports which profile this attempt
            // used.
            usingAlternateProfile = (alternateProfile != null);
            connectionManager.setProfile(p);
            // end mode 1 is "Auto"
            connectionManager.setSeamlessEnabled(endMode != 1);
            // The session takes the size the view laid out for it (the applet's room or the
            // profile's size), as the session window gives its own.
            view.getDisplayCanvas().setBaseSize(view.getDisplayCanvas().getPrefSize());
            // A LocalizedException from setProfile, setSeamlessEnabled or connect only changes the
            // status line; connectionState is left as it was.
            connectionManager.connect();
        } catch (LocalizedException e)
        {
            setStatus(LocaleManager.engineStrings
                    .getString("ENG_CONNECTION_ERROR"));
        }
    }

    private final void setStatus(String s)
    {
        view.setStatusText(s);
    }

    protected void setProfileEntry(String name, String value)
    {
        // Writes to the base profile, not to alternateProfile, even while a per-session profile
        // exists.
        profile.setString(name, value);
    }

    // >== <================ START LocaleListener implementation ===========================
    public void localeChanged(String docName, Locale locale)
    {
        AppletContext ac = getAppletContext();

        URL codeBase = getCodeBase();
        String language =
                LocaleManager.normalizeLanguage(locale.getLanguage());

        try
        {
            // The help URL is built the same way as in ConnectionCenter, as
            // help/<language>/<docName> under the code base.
            URL url = new URL(codeBase, HELP_DIR + language + "/" + docName);

            // show the document in a separate window
            if (!PlatformInfo.isMacOsAndClient())
            {
                ac.showDocument(url, "ICAClientHelp");
            }
        }
        catch (MalformedURLException x)
        {
            final String TITLE = LocaleManager.engineStrings.getString(
                    "ERROR");
            final String HELP_URL_ERROR = "***Error in help URL***";
            Dialogs.showWarning(StringUtils.getParentFrame(this), TITLE,
                    HELP_URL_ERROR);
        }
    }

    // ========================== END LocaleListener implementation ======================== <==

    protected void setupApplet()
    {
        // The platform is detected and default-locale strings are loaded first so the size warning
        // below can be localized before any profile exists.
        PlatformInfo.detectPlatform();
        super.setupApplet();

        setBackground(Color.white); // Force a specific background colour.
        LocaleManager.loadEngineStrings(Locale.getDefault());

        // Show an error window if the applet size is too big or too small.
        Dimension appSize = this.getSize();

        // Accepted sizes run from 128 to 6400 pixels wide and 128 to 4800 high; for example,
        // 100x300 and 7000x600 are both rejected.
        if (appSize.width < 128 || appSize.height < 128 ||
                appSize.width > 64 * 100 || appSize.height > 60 * 80)
        {
            // The stripe canvas fills the applet in place of the session view.
            getContentPane().add(BorderLayout.CENTER, new StripeCanvas());
            getContentPane().invalidate();

            Dialogs.showNotice(
                    this,
                    LocaleManager.engineStrings.getString(
                    "ERROR"),
                    MessageFormat.format(
                    LocaleManager.engineStrings.getString(
                    "ENG_APPLET_SIZE_WARNING"),
                    new Integer(appSize.width),
                    new Integer(appSize.height)));
            // Only the stripe canvas exists now, so start and destroy check this flag before
            // touching any other field.
            sizeRejected = true;
            return;
        }

        //
        // Initialize the rest of the object
        //
        AppletICAProfile p = new AppletICAProfile(this);
        connectionManager = new SessionManager();
        connectionState = STATE_IDLE;

        //
        // The connection profile was loaded when it was created, before anything below reads it,
        // including locale resolution, start and end modes, window size and title.
        //
        profile = p;

        // Drive detection and client setup run only when IcaProfileHelper reports the matching
        // archive as listed in the profile.
        if (IcaProfileHelper.isCdmArchiveListed(profile))
        {
            DriveDetectionLoader.runDriveDetection(profile);
        }
        if (IcaProfileHelper.isPrinterArchiveListed(profile))
        {
           ClientSetup.apply(profile);
        }

        // The profile may name a locale other than the default, so the strings are loaded again
        // before anything below reads them.
        Locale locale = LocaleManager.resolveLocale(profile, this);
        LocaleManager.loadEngineStrings(locale);
        setLocale(locale);
        // Needs profile and getDocumentBase, since an End value can be a URL relative to the page.
        loadStartEndModes();

        String title = IcaProfileHelper.getWindowTitle(profile);

        // Embedded frame and panel
        view = new DisplayPanel(profile);
        view.setLocale(locale);
        view.setSession(connectionManager);
        getContentPane().add(BorderLayout.CENTER, view);

        DisplayCanvas canvas = view.getDisplayCanvas();

        Dimension initialSize =
                IcaProfileHelper.computeWindowSize(profile, appSize.width,
                appSize.height);

        // Default to "take applet size" for dimensions that match the applet dimensions.
        if (initialSize.width == appSize.width)
        {
            // For example, an 800x600 applet and a computed 800x500 size give an override of (-1,
            // 500): the width follows the applet and the height stays at 500.
            initialSize.width = -1;
        }

        if (initialSize.height == appSize.height)
        {
            initialSize.height = -1;
        }

        view.setOverrideSize(initialSize);

        // Read later by updateDisplayMode and onDisplayRestored to decide whether the session
        // should fill the available space.
        fitToWindow = IcaProfileHelper.isAutoSize(profile);

        // The applet registers itself with the view as status line, action listener, session-mode
        // listener and restorable, so the view's commands arrive at actionPerformed.
        view.setStatusLine(this);
        view.addActionListener(this);
        view.addSessionModeListener(this);
        view.setRestorable(this);

        canvas.addSizeListener(new ResizeHandler(this));

        DocumentUrlHandler uc = new DocumentUrlHandler(this);

        session =
                new ConnectionContext(
                title,
                canvas,
                new ComponentDialogs(this),
                this,
                canvas,
                uc);

        // Listeners and the base profile are registered before the display is set, and
        // connect-on-start is enabled last.
        registerListeners();
        connectionManager.setDisplay(session);

        connectionManager.enableConnectOnStart();

        // The detached frame is built now but stays hidden until showSeparateWindow moves the view
        // into it.
        detachedWindow = new DetachedFrame();
        String detachedTitle =
                title + " - " +
                LocaleManager.engineStrings.getString("ENG_CITRIX_ICA_CLIENT");
        detachedWindow.setTitle(detachedTitle);
        detachedWindow.setOwner(this);
        // Lets the session be suspended while the detached frame is iconified.
        detachedWindow.addWindowListener(new IconifyWindowListener(this));
        // Built once and reused every time the view is detached.
        warningPanel = createWarningPanel();

        ListenerRegistry.addListener(this);

        IMEHandler.getInstance().register(this);
        // Created here, before any connect, because configureHid attaches this dialog to a hotkey.
        closeConfirm = new ConfirmDialog(
                                connectionManager,
                                "ENG_APPLET_CLOSE_CONNECTION_CONFIRM",
                                canvas,
                                title);

        setStatus(LocaleManager.engineStrings.getString(
                "ENG_CLICK_HERE_TO_CONNECT"));

        repaint();
    }

    private void registerListeners()
    {
        connectionManager.addEventHandler(this);
        connectionManager.addDisplayStateListener(this);
        connectionManager.setModule(this);
        connectionManager.setProfile(profile);
    }

    private void unregisterListeners()
    {
        connectionManager.removeEventHandler(this);
        connectionManager.removeDisplayStateListener(this);
        connectionManager.setModule(null);
        connectionManager.setDisplay(null);
        // The cast selects the IcaProfileReader overload of setProfile for the null argument.
        connectionManager.setProfile((IcaProfileReader) null);
    }

    private void configureHid(HidController h)
    {

        KeyEventSink hotkeys = h.getHotkeys();
        // Hotkey slot 2 is read from the profile, and its two elements are passed to addHotkey in
        // reverse order, with closeConfirm as the action.
        String[] hotkey = IcaProfileHelper.getHotkey(profile, 2);

        hotkeys.addHotkey(hotkey[1], hotkey[0], closeConfirm);

    }

    private void loadStartEndModes()
    {
        //
        // Start handling: 1 = auto, 0 = manual
        //
        String s = profile.getString("Start", "Manual");

        if ("Auto".equalsIgnoreCase(s))
        {
            startMode = 1;
        }
        else
        {
            startMode = 0;
        }

        //
        // End handling: 1 = auto, 2 = terminate, 0 = manual, 3 = URL
        //
        s = profile.getString("End", "Manual");

        if (s.equalsIgnoreCase("Auto"))
        {
            endMode = 1;
        }
        else if (s.equalsIgnoreCase("Terminate"))
        {
            endMode = 2;
        }
        else if (s.equalsIgnoreCase("Manual"))
        {
            endMode = 0;
        }
        else
        {
            // Any End value other than Auto, Terminate or Manual is taken as a URL relative to the
            // document base; for example, End=done.html gives mode 3 with endUrl next to the page.
            try
            {
                endMode = 3;
                endUrl = new URL(getDocumentBase(), s);
            }
            catch (MalformedURLException muex)
            {
                // A value that does not form a URL falls back to manual, undoing the 3 set above.
                endMode = 0;
            }
        }

        // Automatic start together with automatic end is reduced to a manual start, while the
        // automatic end stays.
        if ((startMode == 1)
                && (endMode == 1))
        {
            startMode = 0;
        }
    }

    /**
     * Called when the applet is started; starts the startup thread.
     */
    public void start()
    {
        if (sizeRejected)
        {
            // Can't start, we don't have a view.
            return;
        }

        // Each start call launches a new startup thread and returns without waiting for it.
        Thread startingThread = new JicaStartupThread(this, "ICAApplet start Thread");
        startingThread.start();
    }

    /**
     * Called when the applet is destroyed.
     */
    public void destroy()
    {
        if (sizeRejected)
        {
            // Nothing to destroy, none of the main objects have been created.
            return;
        }

        IMEHandler.getInstance().unregister(this);

        // prevents disconnect handling once the applet is going away
        destroyed = true;

        // Listeners are removed and the session closed while view, detachedWindow and the other
        // fields are still set.
        unregisterListeners();
        disconnectSession();

        // Destroy all our objects
        restoreEmbedded();
        // restoreEmbedded has just brought the view back from the detached frame, so removing it
        // here takes it out of this applet.
        remove(view); // from the applet
        detachedWindow.dispose();

        session.dispose();

        // Fields are cleared only after every call above, since restoreEmbedded and
        // disconnectSession read them.
        view = null;
        detachedWindow = null;
        session = null;
        profile = null;
        alternateProfile = null;
        connectionManager = null;
        warningPanel = null;
        closeConfirm = null;

        ListenerRegistry.removeListener(this);

        super.destroy();

        System.gc();
    }

    private void disconnectSession()
    {
        // Shut down if a session is loading, connecting or connected
        if ((connectionState == STATE_CONNECTED) ||
                (connectionState == STATE_CONNECTING) ||
                (connectionState == STATE_LOADING))
        {
            // Terminate network session silently.
            connectionManager.close();

            if (hidHandler != null)
            {
                // view must still be set here, which is why destroy calls this method before
                // clearing view.
                hidHandler.detach(view.getDisplayCanvas());
                hidHandler = null;
            }
        }
    }

    private void handleDisconnect()
    {
        // do not reconnect if session is already destroyed
        if (destroyed)
        {
            return;
        }

        boolean doSessionEnd = true;
        final String TERMINATE_STR =
                LocaleManager.engineStrings.getString("ENG_CONNECTION_TERMINATED");

        // The host address is shown in both reconnect dialogs below and may be null.
        String host = profile.getString("Address", null);

        //
        // Attempt to reconnect if one was requested and retries remain.
        //
        if (reconnectPending && (reconnectRetries > 0))
        {
            // The flag and one retry are used up before the dialog, so a wait that fails still
            // counts; each onEstablished refills the retries.
            reconnectPending = false;
            --reconnectRetries;

            int attemptDuration =
                    profile.getInt(
                    "TransportReconnectDelay",
                    10,
                    30);

            ReconnectFrame dlg = new ReconnectFrame(host, attemptDuration, true);
            dlg.centerOn(this);
            dlg.setVisible(true);

            // On success the session reconnects and End processing is skipped; alternateProfile
            // and sessionData are kept, so connect uses the per-session profile again.
            if (dlg.waitForReconnect(attemptDuration))
            {
                doSessionEnd = false;
                connect();
            }
        }

        //
        // Do session end processing.
        //
        if (doSessionEnd)
        {
            // Clear any per-session variables.
            sessionData = null;
            // Clearing alternateProfile makes the next connect use the base profile, and
            // isReconnectEnabled then reports false.
            alternateProfile = null;

            IMEHandler.getInstance().endComposition(this);

            switch (endMode)
            {
            case 1:
                // Automatically reconnect to the host.
                final int TIME_DELAY_IN_SECONDS = 5;
                final int MIN_TIME_DELAY_IN_SECONDS = 2;

                // The wait is the ReconnectDelay value, but never less than 2 seconds.
                final int duration =
                        Math.max(
                        profile.getInt(
                        "ReconnectDelay",
                        10,
                        TIME_DELAY_IN_SECONDS),
                        MIN_TIME_DELAY_IN_SECONDS);

                ReconnectFrame dlg = new ReconnectFrame(host, duration, false);
                dlg.centerOn(this);
                dlg.setVisible(true);

                // A wait that does not end in a reconnect breaks out to the manual prompt after
                // the switch.
                if (dlg.waitForReconnect(duration))
                {
                    connect();
                    return;
                }
                break;
            case 2:
                // Terminate shows only the terminated message, with no reconnect prompt.
                view.getDisplayCanvas().setCursor(Cursor.getDefaultCursor());
                setStatus(TERMINATE_STR);
                return;
            case 3:
                // Transfer control to another URL within the browser.
                view.getDisplayCanvas().setCursor(
                        new Cursor(Cursor.WAIT_CURSOR)); // busy
                // The wait cursor stays on the canvas for two seconds before control passes to
                // endUrl.
                StringUtils.sleepSeconds(2);
                view.getDisplayCanvas().setCursor(Cursor.getDefaultCursor());

                // When PlatformInfo.isMacOsAndClient is true the page is not changed, and only the
                // cursor change happens.
                if (!PlatformInfo.isMacOsAndClient())
                {
                    getAppletContext().showDocument(endUrl);
                }

                return;
            case 0:
                // Manual connect wanted.
            default:
                break;
            }
	    // Reached in manual mode, for any unlisted mode, and when an automatic reconnect does not
	    // go ahead.
	    view.getDisplayCanvas().setCursor(Cursor.getDefaultCursor());
            // Manual mode. Display a message to the user.
            setStatus(TERMINATE_STR + " - " +
                    LocaleManager.engineStrings
                    .getString("ENG_CLICK_HERE_TO_CONNECT"));

        }
    }

    private void updateDisplayMode()
    {
        // Called before setupApplet builds the view, or after destroy clears it, this does
        // nothing.
        if (view == null)
        {
            // Not yet initialized.
            return;
        }

        Dimension pref = view.getPreferredSize();
        Dimension cur = getSize();

        // For example, a preferred 1024x768 view in an 800x600 applet takes this branch; then
        // display mode 3 is requested only if already separate, otherwise the view is set to mode
        // 1.
        if ((pref.width > cur.width || pref.height > cur.height) || fitToWindow)
        {
            if (separate)
            {
                try
                {
                    // The field is read once so the null check and the call use the same manager;
                    // a SessionException is ignored and the mode stays unchanged.
                    final SessionManager sessionManager = connectionManager;

                    if (sessionManager != null)
                    {
                        sessionManager.setDisplayMode(3);
                    }
                }
                catch (SessionException ex)
                {
                }
            }
            else
            {
                view.setMode(1);
            }
        }
        else
        {
            try
            {
                final SessionManager sessionManager = connectionManager;

                if (sessionManager != null)
                {
                    sessionManager.setDisplayMode(1);
                }
            }
            catch (SessionException ex)
            {
            }

            // The view fits inside the applet, so display mode 1 is requested and the view returns
            // to mode 0.
            view.setMode(0);
        }
    }

    private void restoreEmbedded()
    {
        // The warning panel is removed and the session resumed whether or not the view was
        // detached.
        remove(warningPanel);
        view.setSettingsVisible(true);
        // resume session
        setSessionSuspended(false);

        // Only a detached view is hidden away and moved back into the applet.
        if (separate)
        {
            view.setMode(1);
            detachedWindow.setVisible(false);

            getContentPane().add(BorderLayout.CENTER, view);
            this.validate();
        }

        separate = false;
    }

    private void showSeparateWindow(boolean maximize)
    {
        if (!separate)
        {
            view.setMode(2);
            view.getDisplayCanvas().invalidate();
            // An AWT component has only one parent, so adding the view to the frame takes it out
            // of the applet, and the warning panel then takes its place.
            detachedWindow.add(view);
            detachedWindow.pack();
            ScreenBounds.centerOnComponent(detachedWindow, this);
            detachedWindow.show();
            detachedWindow.pack();
            ScreenBounds.centerOnComponent(detachedWindow, this);

            getContentPane().add(BorderLayout.CENTER, warningPanel);
            this.validate();
        }
        else
        {
            // Already detached: only the frame is repacked.
            detachedWindow.pack();
        }

        separate = true;

        // From onDisplayRestored this is fitToWindow: the frame then covers the visible screen
        // area and the view's settings are hidden.
        if (maximize)
        {
            view.setSettingsVisible(false);
            detachedWindow.setDetached(true);
            WindowDecorations.setUndecorated(detachedWindow, false);

            detachedWindow.setBounds(ScreenBounds.getVisibleArea());
            detachedWindow.validate();
        }
        else
        {
            ScreenBounds.centerOnComponent(detachedWindow, this);
        }
    }

    private Component createWarningPanel()
    {
        // The same listener goes on the panel, the text and the images, so a click on any of them
        // brings the detached frame to the front.
        ToFrontClickListener cl = new ToFrontClickListener(this);

        Panel top = new Panel(new BorderLayout());
        top.addMouseListener(cl);
        top.setBackground(Color.white);

        Container cp = new Panel(new BorderLayout());
        top.add(BorderLayout.CENTER, cp);

        Container textc = new Panel(new BorderLayout());

        Label ttl = new Label(LocaleManager.engineStrings
                .getString("WARNING_SEPARATE_WINDOW_TITLE"));
        ttl.setVisible(true);

        Font font = getFont();
        ttl.setFont(new Font(font.getName(), Font.BOLD | font.getStyle(),
                font.getSize()));
        ttl.setAlignment(Label.CENTER);
        textc.add(ttl, BorderLayout.NORTH);

        String msg = LocaleManager.engineStrings
                .getString("WARNING_SEPARATE_WINDOW");
        Component text = new MultiParagraphCanvas(msg, 3);
        text.addMouseListener(cl);
        textc.add(BorderLayout.CENTER, text);

        Image warno = StringUtils
                .loadImage("com/pelvaro/client/warning.gif");

        // Icons are added only when their image loads; a missing image is left out and the rest of
        // the panel is built anyway.
        if (warno != null)
        {
            {
                Component c = new ImageCanvas(warno, 33, 33, 40, false);
                c.addMouseListener(cl);
                textc.add(BorderLayout.EAST, c);
            }
            {
                Component c = new ImageCanvas(warno, 33, 33, 40, false);
                c.addMouseListener(cl);
                textc.add(BorderLayout.WEST, c);
            }
        }

        cp.add(BorderLayout.SOUTH, textc);

        Image icalogo = StringUtils
                .loadImage("com/pelvaro/client/icalogo.gif");

        if (icalogo != null)
        {
            Component c = new ImageCanvas(icalogo, 310, 149, 0, false);
            c.addMouseListener(cl);
            cp.add(BorderLayout.CENTER, c);
        }

        Panel sp = new Panel();
        sp.setBackground(SystemColor.control);

        Button b1 =
                new Button(
                LocaleManager.engineStrings
                .getString("SESSION_RAISE"));
        // actionPerformed handles both buttons: a5 raises the detached frame and a4 asks the
        // manager for display mode 1.
        b1.setActionCommand("a5");
        b1.addActionListener(this);

        Button b2 =
                new Button(
                LocaleManager.engineStrings
                .getString("SESSION_EMBED"));
        b2.setActionCommand("a4");
        b2.addActionListener(this);

        sp.add(b1);
        sp.add(b2);

        top.add(BorderLayout.SOUTH, sp);

        return new GroupBox(top, 2);
    }

    /**
     * Displays a message to the user.
     *
     * @param message
     *            string to display.
     * @param show
     *            passed on to the display panel.
     * @param type
     *            the type of the message.
     */
    public void showMessage(String message, boolean show, int type)
    {
        view.showMessage(message, show, type);
    }

    public IcaProfileWriter getProfile()
    {
        // Created on the first call and kept until handleDisconnect ends the session; every
        // connect in between uses it instead of profile.
        if (alternateProfile == null)
        {
            alternateProfile = new DelegatingProfile(profile);
        }

        return alternateProfile;
    }

    public void onTransportFailure()
    {
        // Acted on only in handleDisconnect, and only while reconnectRetries is above zero.
        reconnectPending = true;
    }

    public byte[] getHandshake()
    {
        return sessionData;
    }

    public void onReceive(byte[] data)
    {
        this.sessionData = data;
    }

    public boolean isReconnectEnabled()
    {
        return usingAlternateProfile;
    }

    public void onEstablished()
    {
        // Each established session restores the TransportReconnectRetries budget from the base
        // profile.
        reconnectRetries =
                profile.getInt("TransportReconnectRetries", 10, 3);
    }

    /**
     * Handles the action commands sent by the view and the warning panel
     * buttons.
     */
    public void actionPerformed(ActionEvent event)
    {
        String command = event.getActionCommand();

        // Connect?
        if (command == "a1")
        {
            // a1 connects, which starts a new connection only while the state is idle.
            connect();
        }
        else if (command == "a2")
        {
            // a2 clears the status and shows the close confirmation.
            setStatus("");
            closeConfirm.showMessage();
        }
        else if (command == "a3")
        {
            try
            {
                // a3 asks for display mode 3; a SessionException leaves the mode as it was.
                connectionManager.setDisplayMode(3);
            }
            catch (SessionException ex)
            {
            }
        }
        else if (command == "a4")
        {
            try
            {
                connectionManager.setDisplayMode(1);
            }
            catch (SessionException ex)
            {
            }

        }
        else if (command == "a5")
        {
            detachedWindow.toFront();
        }
    }

    public void onStateChanged(StateChange event)
    {
        switch (event.getState())
        {
        // State 0 starts a worker thread, brings the view back into the applet and resets its
        // mode; connectionState is updated only after this, so code that runs before the
        // assignment below still sees the previous state.
        case 0:
            {
                Thread th = new JicaWorkerThread(this);
                th.start();

                restoreEmbedded();
                view.setMode(0);
                break;
            }
        default:
            break;
        }
        connectionState = event.getState();
    }


    //
    // StatusSink
    //

    /**
     * Updates the status string displayed at the bottom of the applet.
     */
    public final void showStatus2(String s)
    {
        // Forwards to Applet.showStatus, which passes the text to the applet context.
        showStatus(s);
    }

    public boolean isConnected()
    {
        return (connectionState == STATE_CONNECTED);
    }

    //
    // DisplayStateListener
    //
    public Component getComponent()
    {
        return view.getDisplayCanvas();
    }

    public Window getWindow()
    {
        return StringUtils.getParentFrame(this);
    }

    public void onDisplayInitialized(SessionEvent ev)
    {
    }

    public void onDisplayHidden(SessionEvent ev)
    {
        // Hiding the session display brings the view back into the applet.
        restoreEmbedded();
    }

    public void onDisplayMinimized(SessionEvent ev)
    {
    }

    public void onDisplayRestored(SessionEvent ev)
    {
        // Restoring the display detaches the view, filling the visible screen area when
        // fitToWindow is set.
        showSeparateWindow(fitToWindow);
    }

    public boolean isDisplayAccepting(SessionEvent ev)
    {
        return false;
    }


    // when the user switches page, suspend the session
    public void stop()
    {
        // In embedded mode, leaving the page suspends the session; restoreEmbedded or a
        // deiconified detached frame resumes it.
        super.stop();

        // do not suspend session when in separate window
        if (!separate)
        {
            setSessionSuspended(true);
        }
    }

    private void setSessionSuspended(boolean suspended)
    {
        // Reads the manager once so a destroyed applet, whose manager is null, does nothing; a
        // SessionException is ignored.
        try
        {
            final SessionManager s = connectionManager;

            if (s != null)
            {
                s.setSuspended(suspended);
            }
        }
        catch (SessionException ex)
        {
        }
    }

    /**
     * These package-level accessors give the helper threads and listeners in this package access
     * to private state and methods.
     */
    static void updateDisplayModeOf(JICA jica)
    {
        jica.updateDisplayMode();
    }

    static boolean isSeparate(JICA jica)
    {
        return jica.separate;
    }

    static void setSessionSuspendedOf(JICA jica, boolean suspended)
    {
        jica.setSessionSuspended(suspended);
    }

    static int getConnectionState(JICA jica)
    {
        return jica.connectionState;
    }

    static int getStartMode(JICA jica)
    {
        return jica.startMode;
    }

    static void connectOf(JICA jica)
    {
        jica.connect();
    }

    static DetachedFrame getDetachedWindow(JICA jica)
    {
        return jica.detachedWindow;
    }

    static void handleDisconnectOf(JICA jica)
    {
        jica.handleDisconnect();
    }
}
