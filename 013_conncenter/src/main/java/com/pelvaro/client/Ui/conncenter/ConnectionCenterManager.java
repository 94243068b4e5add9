package com.pelvaro.client.Ui.conncenter;

import com.pelvaro.ConnectionCenter;
import com.pelvaro.client.AppContext;
import com.pelvaro.client.ClientComponent;
import com.pelvaro.client.ClientRegistry;
import com.pelvaro.client.Platform;
import com.pelvaro.client.Resources;
import com.pelvaro.client.Util;
import com.pelvaro.client.Ui.ConnCenterModel;
import com.pelvaro.client.Ui.Help;
import com.pelvaro.client.Ui.applet.AppletProfile;
import com.pelvaro.client.Ui.applet.ClientApplet;
import com.pelvaro.client.Ui.application.ApplicationFrame;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.KeyValueProfile;
import com.pelvaro.client.icaprofile.ProfileUtil;
import com.pelvaro.client.session.EncryptionFactory;
import com.pelvaro.client.session.IcaSession;
import com.pelvaro.client.session.SessionAbortedException;
import com.pelvaro.client.session.SessionCanvas;
import com.pelvaro.client.session.SessionException;
import com.pelvaro.client.session.SessionListener;
import com.pelvaro.client.session.SessionStateEvent;
import com.pelvaro.client.util.ClientException;
import com.pelvaro.client.widgets.DialogHost;
import com.pelvaro.client.widgets.ProgressView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import netscape.security.PrivilegeManager;

/**
 * ConnectionCenterManager launches, connects to and disconnects from
 * ICA connections.
 *
 * @see com.pelvaro.ConnectionCenter
 * @see ConnectionCenterPanel
 */
public class ConnectionCenterManager
        implements ConnCenterModel, ClientComponent, SessionListener {

    /**
     * Attempts per reuse. Each retry adds 33 to progress: 33, 66, 99, then 100 on success.
     */
    private static final int MAX_LAUNCH_ATTEMPTS = 3;
    /**
     * Passed to Util.sleep between retry attempts.
     */
    private static final int RETRY_DELAY = 20;
    /**
     * Shared by all instances. The first instance activated shows the tree, and later ones show a
     * progress panel. Shutdown of the current instance clears both fields.
     */
    private static boolean active = false;
    private static ConnectionCenterManager current;
    /**
     * A vector containing all ICA sessions.
     */
    Vector sessions;
    /**
     * The connection center panel.
     */
    ConnectionCenterPanel window;
    /**
     * Set only in showProgressPanel, so it stays null for the instance showing the tree.
     */
    private ProgressView progressView;
    private IcaProfile profile;
    private String serverName;
    /**
     * The host applet.
     */
    ConnectionCenter frame;

    /**
     * Default constructor.
     */
    public ConnectionCenterManager() {
        sessions = new Vector();
    }

    /**
     * Order matters. JVM detection and the privilege context precede Platform.initialize. Strings
     * load first in the default locale so the profile can be built, then again in the profile's
     * locale before activate creates components.
     */
    public void start(ConnectionCenter host) {
        ClientRegistry.register(this);
        // remember the host applet
        frame = host;
        Platform.detectJvm();
        // create the application context
        if (isNonPrivileged()) {
            AppContext.initNonPrivileged();
        } else if (Platform.hasNetscapeSecurity()) {
            AppContext.initPrivileged();
        }
        Platform.initialize();
        // the property read privilege is only requested in privileged mode
        if (!AppContext.isNonPrivileged()) {
            if (Platform.hasNetscapeSecurity()) {
                PrivilegeManager.enablePrivilege("UniversalPropertyRead");
            }
        }
        Locale locale = Locale.getDefault();
        Resources.loadCommonStrings(locale);
        // now create the applet profile
        AppletProfile ac = createAppletContext();
        serverName = ac.getServerName();
        profile = ac;
        // now, use the locale taken from the profile
        locale = Resources.resolveLocale(profile, frame);
        frame.setLocale(locale);
        // reload the strings before adding components
        Resources.loadCommonStrings(locale);
        Resources.loadConnCenterStrings(locale);
        // Must follow the string loads, since showTree and showProgressPanel build localized
        // labels.
        ConnectionCenterManager.activate(this);
    }

    /**
     * Check whether the first ICA session in the list is active.
     *
     * @return boolean
     */
    public synchronized boolean hasActiveSession() {
        // Only the first session in the vector is checked. An empty list gives false.
        Enumeration e = sessions.elements();
        if (e.hasMoreElements()) {
            IcaSession session = (IcaSession) e.nextElement();
            if (session.isActive())
                return true;
        }
        return false;
    }

    /**
     * Checks whether the first ICA session in the list is live, i.e. in any
     * state but 0 or 4.
     *
     * @return boolean
     */
    public synchronized boolean hasLiveSession() {
        Enumeration e = sessions.elements();
        if (e.hasMoreElements()) {
            IcaSession session = (IcaSession) e.nextElement();
            int state = session.getState();
            // Live means any state other than 0 or 4.
            return state != 0 && state != 4;
        }
        return false;
    }

    /**
     * Launch the connection described by this instance's server name
     * and profile through the current instance.
     */
    public void launchCurrent() {
        // launch current connection
        try {
            // Connects through the shared current instance using this instance's settings. Any
            // Throwable, including none being current, is printed and swallowed.
            current.connect(serverName, profile, progressView);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void onStop() {
    }

    /**
     * Close all ICA sessions if this is the current instance.
     */
    public synchronized void shutdown() {
        // Only the current instance closes sessions and clears the static state. Any other
        // instance returns without effect.
        if (this == current) {
            Enumeration en = ((Vector) sessions.clone()).elements();
            while (en.hasMoreElements()) {
                IcaSession session = (IcaSession) en.nextElement();
                session.close();
                sessions.removeElement(session);
            }
            active = false;
            current = null;
        }
    }

    /**
     * Activate the specified instance.
     * <p/>
     * If an instance is already active, then the activated instance shows its
     * progress screen.
     *
     * @param target The instance to activate.
     */
    public static synchronized void activate(ConnectionCenterManager target) {
        // Synchronized on the class, so two instances cannot both become current.
        if (current == null) {
            current = target;
            current.showTree();
            active = true;
            Help.setApplet(target.frame);
        } else {
            // active is static, so this also turns off minimizing in connect for the current
            // instance.
            target.showProgressPanel();
            active = false;
        }
    }

    /**
     * Minimize the host window through the optional helper class, where
     * the platform supports it.
     */
    private void minimizeWindow() {
        // The helper class is looked up by name. Any lookup or invoke failure leaves the window
        // unchanged.
        Object minimizer = null;
        Method minimizeWindow = null;
        ConnectionCenter host = frame;
        if (Platform.supportsMinimize()) {
            try {
                Class minimizerClass = Class.forName("com.pelvaro.client.Ui.conncenter.u");
                minimizer = minimizerClass.newInstance();
                // The Component class is cached in a static field after the first lookup.
                minimizeWindow =
                        minimizerClass.getMethod("minimizeWindow",
                                classCache == null ? (classCache = loadClass("java.awt.Component")) : classCache);
            }
            catch (ClassNotFoundException cnfe) {
            }
            catch (NoSuchMethodException nsme) {
            }
            catch (InstantiationException ie) {
            }
            catch (IllegalAccessException iae) {
            }
            // Skipped when the lookup above failed.
            try {
                if (minimizeWindow != null)
                    minimizeWindow.invoke(minimizer, host);
            }
            catch (InvocationTargetException ite) {
            }
            catch (IllegalAccessException iae) {
            }
        }
    }

    /**
     * Create a new ICA connection if no open connection can be reused.
     * If there is a matching open connection, then use this connection
     * to launch the specified application.
     *
     * @param name    Name of server to which to connect.
     * @param profile The ICA profile describing the application to launch.
     * @param handle  The view in which the progress is displayed.
     */
    public synchronized void connect(String name, IcaProfile profile, ProgressView handle) {
        // check if there is an existing connection to reuse
        SessionMatcher selector = new SessionMatcher();
        // Tries each matching session in order. The first successful launch ends the loop.
        boolean connected = false;
        Enumeration en = sessions.elements();
        while (en.hasMoreElements() && !connected) {
            IcaSession existing = (IcaSession) en.nextElement();
            if (selector.matches(existing, profile)) {
                connected = launchWithRetries(existing, profile, handle);
            }
        }
        // On reuse the view is closed through onCancel. handle must be non-null whenever a session
        // matched, because launchWithRetries already used it.
        if (connected) {
            // we are done
            handle.onCancel();
        } else {
            // handle may be null on the new-session path.
            if (handle != null)
                handle.resetProgress();
            try {
                // create session
                IcaSession session = new IcaSession();
                // initialize session
                session.setProfile(profile);
                session.setName(name);
                session.setEncryption(EncryptionFactory.create(profile));
                // create a top level frame
                ApplicationFrame topFrame = ApplicationFrame.create(session, profile);
                // create a canvas for the application
                String applicationName = ProfileUtil.getApplicationName(profile);
                SessionCanvas applicationCanvas =
                        new SessionCanvas(applicationName,
                                topFrame.getContent(),
                                new DialogHost(topFrame),
                                topFrame.getOptions(),
                                topFrame.getContent(), null);
                applicationCanvas.setProgressView(handle);
                session.setCanvas(applicationCanvas);
                // Added before connect; removed again if connect throws
                // ClientException.
                sessions.addElement(session);
                // make connection
                try {
                    session.connect();
                } catch (ClientException ce) {
                    sessions.removeElement(session);
                    session.close();
                    throw ce;
                }
                // attach connection to center window
                window.attachSession(session);
                // attachSession above registers the tree listeners before startSession runs.
                session.startSession();
                // register us as listener
                session.addStateListener(this);
                // minimize window
                if (active)
                    minimizeWindow();
                // detach the progress view
                applicationCanvas.setProgressView(null);
            } catch (ClientException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Any state-0 event removes the first session found in state 0 or 4, which need not be the
     * session that fired.
     */
    public synchronized void onSessionEvent(SessionStateEvent event) {
        // only interested in state 0
        if (event.getState() != 0)
            return;
        Enumeration en = sessions.elements();
        while (en.hasMoreElements()) {
            IcaSession session = (IcaSession) en.nextElement();
            int state = session.getState();
            if (state == 0 || state == 4) {
                // remove session from the list
                sessions.removeElement(session);
                // only the first such session is removed
                break;
            }
        }
    }

    /**
     * Reads the applet parameter NonPrivilegedApplet. Only a case-insensitive "true" counts;
     * absence means privileged.
     */
    protected boolean isNonPrivileged() {
        String mode =
                ((ClientApplet) frame).getParameter("NonPrivilegedApplet");
        return mode != null && mode.equalsIgnoreCase("true");
    }

    /**
     * A convenience method that launches an application on an existing ICA
     * connection, retrying when the launch result asks for it.
     *
     * @param session The ICA connection to launch on.
     * @param profile The ICA profile to use.
     * @param view    The view in which the progress is displayed.
     * @return <code>true</code> if successful, <code>false</code> otherwise.
     */
    private boolean launchWithRetries(IcaSession session, IcaProfile profile, ProgressView view) {
        // Blocks the calling thread until each launch result arrives.
        boolean success = false;
        LaunchResultListener resultListener = new LaunchResultListener(this, null);
        String initialProgram = ((KeyValueProfile) profile).getValue("InitialProgram", null);
        String initialWorkingDir = ProfileUtil.getWorkingDirectory(profile);
        view.appendStatus(Resources.connCenterStrings.getString("LAUNCHING_APPLICATION"));
        int progress = 0;
        view.setProgress(progress, "");
        // The monitor is held before launching. setResult, which locks the same object, can only
        // notify once wait() releases it, so the notify cannot be missed.
        synchronized (resultListener) {
            try {
                for (int i = 0; i < MAX_LAUNCH_ATTEMPTS; i++) {
                    session.launchApplication(initialProgram, initialWorkingDir, resultListener);
                    // The loop repeats wait() after a spurious wakeup.
                    while (!resultListener.isDone()) {
                        resultListener.wait();
                    }
                    int result = resultListener.getResult();
                    // Result 0 is success and 11 requests a retry. Any other value ends the
                    // attempts.
                    success = result == 0;
                    // if retry is requested, wait a period of time
                    // before retrying.
                    if (result == 11) {
                        progress += 33;
                        view.setProgress(progress, "");
                        Util.sleep(RETRY_DELAY);
                    } else
                        break;
                }
            } catch (SessionAbortedException ae) {
            } catch (SessionException ne) {
                ne.printStackTrace();
            } catch (InterruptedException ine) {
            }
        }
        // Forced to 100 on success, whatever the retry count.
        if (success)
            view.setProgress(100, "");
        return success;
    }

    /**
     * Returns null if AppletProfile throws; the stack trace is printed.
     */
    private AppletProfile createAppletContext() {
        AppletProfile applet = null;
        try {
            applet = new AppletProfile(frame);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        return applet;
    }

    /**
     * Replaces the host's layout and fills its center. Sets window, which connect needs.
     */
    private void showTree() {
        // create frame
        DialogHost host = new DialogHost(Util.getFrame(frame));
        // place control in canvas
        Container c = frame;
        c.setLayout(new BorderLayout());
        window = new ConnectionCenterPanel(host);
        c.add("Center", window);
    }

    /**
     * Non-current instances get this progress view, which launchCurrent passes to connect.
     */
    private void showProgressPanel() {
        Container c = frame;
        // assign progress view instance
        c.setLayout(new BorderLayout());
        progressView = new LaunchProgressPanel(frame);
        // place control in canvas
        c.add("Center", (Component) progressView);
    }

    static Class classCache;

    /**
     * Converts the checked ClassNotFoundException into NoClassDefFoundError, so callers need no
     * throws clause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
