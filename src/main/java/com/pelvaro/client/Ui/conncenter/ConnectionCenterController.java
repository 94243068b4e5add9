/*
 * Ties the Connection Center applet to its remote sessions. attach reads the applet profile,
 * settles the locale and hands itself to the static activate. There the first controller becomes
 * the shared instance and builds the session panel, while any later one only shows a progress view
 * and routes its launch through that instance. launch first offers the profile to each matching
 * listed session through launchSession, which waits on a ResponseWaiter for the result; failing
 * that, it builds, lists and connects a new SessionManager. onStateChanged drops finished sessions
 * and, with no launch pending, queues the page to close. The sessions Vector is guarded by this
 * object's monitor.
 */
package com.pelvaro.client.Ui.conncenter;

import com.pelvaro.ConnectionCenter;
import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.Ui.SessionHost;
import com.pelvaro.client.Ui.ListenerRegistry;
import com.pelvaro.client.Ui.UrlLoader;
import com.pelvaro.client.Ui.applet.AppletICAProfile;
import com.pelvaro.client.Ui.application.SessionWindow;
import com.pelvaro.client.icaprofile.IcaProfileHelper;
import com.pelvaro.client.session.ConnectionContext;
import com.pelvaro.client.Ui.application.ReconnectHandler;
import com.pelvaro.client.session.SessionException;
import com.pelvaro.client.session.AppLauncherException;
import com.pelvaro.client.session.Factories;
import com.pelvaro.client.session.SessionManager;
import com.pelvaro.client.session.EventHandler;
import com.pelvaro.client.session.StateChange;
import com.pelvaro.client.util.DriveDetectionLoader;
import com.pelvaro.client.util.EventQueueInvoker;
import com.pelvaro.client.util.LocalizedException;
import com.pelvaro.client.util.ClientSetup;
import com.pelvaro.client.widgets.DialogWidget;

import java.awt.BorderLayout;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

public class ConnectionCenterController implements SessionHost, ConfigurableItem, EventHandler
{
    /**
     * Upper bound on launchApp calls per launchSession; each result of 11 costs RETRY_DELAY
     * seconds and 33 progress points.
     */
    private static final int MAX_LAUNCH_ATTEMPTS = 3;
    /**
     * Seconds passed to StringUtils.sleepSeconds between retries.
     */
    private static final int RETRY_DELAY = 20;

    private String launchAddress;
    /**
     * Count of launch calls in progress, changed only under this monitor; while it is above zero
     * onStateChanged will not auto-close, so a session ending mid-launch cannot close the page.
     */
    volatile private int pendingLaunches = 0;
    private boolean autoClose;
    /**
     * Listed SessionManagers in launch order; reads and writes happen under this object's monitor,
     * and code that walks it for long works on a clone.
     */
    Vector sessions = new Vector();
    ConnectionCenterPanel panel;
    /**
     * Set only by showCenterPanel, so it stays null for the registered instance, and launch then
     * skips its progress calls.
     */
    private DialogWidget progressListener;
    private com.pelvaro.client.icaprofile.IcaProfileWriter profile;
    /**
     * First controller passed to the static activate; stop clears it so the next attach can take
     * its place.
     */
    private static ConnectionCenterController instance = null;
    /**
     * Shared by every controller: set true when the instance registers and false when a later
     * controller attaches; launch minimizes the window only while it is true.
     */
    private static boolean started = false;
    ConnectionCenter connectionCenter;

    /**
     * Cached java.awt.Component class, looked up once on the first minimize.
     */
    static Class componentClass;

    /**
     * Strings are first loaded for the default locale so that AppletICAProfile can be built, then
     * reloaded once the profile's locale is known.
     */
    public void attach(ConnectionCenter framePtr)
    {
        connectionCenter = framePtr;
        PlatformInfo.detectPlatform();
        LocaleManager.loadEngineStrings(Locale.getDefault());
        // createApplet builds the profile from connectionCenter, so that field must be assigned
        // first; it returns null if construction throws.
        AppletICAProfile applet = createApplet();
        launchAddress = applet.getApplicationServer();
        profile = applet;

        // Determine the locale, using the profile.
        Locale locale = LocaleManager.resolveLocale(profile, connectionCenter);
        connectionCenter.setLocale(locale);
        LocaleManager.loadEngineStrings(locale);
        LocaleManager.loadConnectionCenterStrings(locale);

        // Must run after the strings for the final locale are loaded, since the instance branch
        // builds ConnectionCenterPanel, which reads them.
        activate(this);
    }

    /**
     * Looks only at the first listed session: true when it is alive, false when the list is empty.
     */
    public synchronized boolean isFullyConnected()
    {
        Enumeration e = sessions.elements();
        if (e.hasMoreElements())
        {
            SessionManager session = (SessionManager) e.nextElement();
            return session.isAlive();
        }
        return false;
    }

    /**
     * Checks only the first session, like isFullyConnected: true when its state is neither 0 nor
     * 4, false for an empty list.
     */
    public synchronized boolean isTransitioning()
    {
        Enumeration e = sessions.elements();
        if (e.hasMoreElements())
        {
            SessionManager session = (SessionManager) e.nextElement();
            int pending = session.getSessionState();
            return pending != 0 && pending != 4;
        }
        return false;
    }

    /**
     * Launches on the registered instance with this controller's address, profile and progress
     * view, so a later controller reuses the instance's sessions while showing progress in its own
     * page. Any failure, including a NullPointerException when no instance is registered, is
     * printed and swallowed.
     */
    public void activate()
    {
        try
        {
            instance.launch(launchAddress, profile, progressListener);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    public void onDestroy()
    {
    }

    public synchronized void stop()
    {
        // Acts only on the registered instance; other controllers return untouched.
        if (this == instance)
        {
            // Walks a clone because removing from the Vector under its own Enumeration would skip
            // elements.
            Enumeration e = ((Vector) sessions.clone()).elements();
            while (e.hasMoreElements())
            {
                SessionManager session = (SessionManager) e.nextElement();
                session.close();
                sessions.removeElement(session);
            }
            // Resetting both statics lets the next attach become the instance again.
            started = false;
            instance = null;
            ListenerRegistry.removeListener(connectionCenter);
        }
    }

    /**
     * Synchronized on the class so two attaches cannot both see instance as null.
     */
    private static synchronized void activate(ConnectionCenterController controller)
    {
        if (instance == null)
        {
            instance = controller;
            instance.initSessionPanel();
            started = true;

            ListenerRegistry.addListener(instance.connectionCenter);

            // Drive detection and client setup each run only when the helper finds the matching
            // archive listed in the profile.
            if (IcaProfileHelper.isCdmArchiveListed(instance.profile))
                DriveDetectionLoader.runDriveDetection(instance.profile);
            if (IcaProfileHelper.isPrinterArchiveListed(instance.profile))
                ClientSetup.apply(instance.profile);
        }
        else
        {
            // A second controller gets only a progress view; its launch goes through the instance
            // via activate().
            controller.showCenterPanel();
            started = false;
        }
    }

    /**
     * Runs only on a Microsoft JVM, where it loads a helper class by reflection and calls its
     * minimizeWindow(Component) on the page. Missing classes or methods and failed calls are
     * ignored, leaving the window as it is.
     */
    private void minimizeWindowIfSupported()
    {
        Object minimizer = null;
        Method minimize = null;
        ConnectionCenter window = connectionCenter;

        if (PlatformInfo.isMicrosoftJvm())
        {
            // minimize the Connection Center window through the optional helper class
            try
            {
                Class cl = Class.forName("com.pelvaro.client.Ui.conncenter.WindowMinimizer");
                minimizer = cl.newInstance();
                // Looks up java.awt.Component once and reuses it; loadClass reports a lookup
                // failure as NoClassDefFoundError.
                componentClass = componentClass == null ? loadClass("java.awt.Component") : componentClass;
                minimize = cl.getMethod("minimizeWindow", new Class[] { componentClass });
            }
            catch (ClassNotFoundException x)
            {
            }
            catch (NoSuchMethodException x)
            {
            }
            catch (InstantiationException x)
            {
            }
            catch (IllegalAccessException x)
            {
            }

            try
            {
                if (minimize != null)
                {
                    minimize.invoke(minimizer, new Object[] { window });
                }
            }
            catch (InvocationTargetException x)
            {
            }
            catch (IllegalAccessException x)
            {
            }
        }
    }

    /**
     * Can block for RETRY_DELAY seconds per retry inside launchSession; this monitor is held only
     * for the short list operations, so onStateChanged can run meanwhile.
     */
    public void launch(String launchAddress, com.pelvaro.client.icaprofile.IcaProfileWriter profile, DialogWidget progress) throws MalformedURLException
    {
        SessionMatcher matcher = new SessionMatcher();
        Vector eventCopy;

        // deal with a copy of the session list to avoid lock contention
        synchronized (this)
        {
            // Counted before the copy, so onStateChanged sees this launch as pending from here
            // until the finally block.
            pendingLaunches++;
            eventCopy = (Vector) sessions.clone();
        }

        try
        {
            Enumeration factory = eventCopy.elements();
            boolean launched = false;
            SessionManager session = null;
            // Stops at the first matching session that launches; a match that fails is passed over
            // and the next match tried.
            while (factory.hasMoreElements() && !launched)
            {
                session = (SessionManager) factory.nextElement();
                if (matcher.matches(session, profile))
                {
                    launched = launchSession(session, profile, progress);
                }
            }

            if (launched)
            {
                // Only reached after launchSession; progress may be null for the active instance.
                if (progress != null)
                {
                    progress.hide();
                }
            }
            else
            {
                // No listed session took the profile, so a new one is built; resetProgress clears
                // any percentage left by failed launchSession calls.
                if (progress != null)
                {
                    progress.resetProgress();
                }

                try
                {
                    session = new SessionManager();
                    session.setProfile(profile);
                    session.setSessionName(launchAddress);
                    session.setModule(new ReconnectHandler(session, profile));
                    session.setHidDispatcher(Factories.create(profile));

                    SessionWindow w = SessionWindow.open(session, profile);

                    String title = IcaProfileHelper.getWindowTitle(profile);
                    UrlLoader loader = new AppletDocumentHandler(this);
                    ConnectionContext factoryCtx = new ConnectionContext(title, w.getCanvas(), new com.pelvaro.client.widgets.ComponentDialogs(w), w.getPanel(), w.getCanvas(), loader);

                    factoryCtx.setWidget(progress);
                    session.setDisplay(factoryCtx);

                    // Handlers are attached before the session is listed and connected, so no
                    // state change from connect is missed.
                    session.addEventHandler(this);
                    panel.registerListeners(session);

                    // Listed before connect so onStateChanged can find and remove it if it ends
                    // during connect.
                    synchronized (this)
                    {
                        sessions.addElement(session);
                    }

                    session.enableConnectOnStart();
                    session.connect();

                    if (started)
                    {
                        minimizeWindowIfSupported();
                    }
                }
                catch (LocalizedException x)
                {
                    x.printStackTrace();
                    // listed is true only when the failure came after addElement; only then is the
                    // handler detached and the session closed.
                    boolean listed;
                    synchronized (this)
                    {
                        listed = sessions.removeElement(session);
                    }
                    if (listed)
                    {
                        session.removeEventHandler(this);
                        session.close();
                    }
                }
            }
        }
        finally
        {
            // Runs on every exit path, including unchecked exceptions, so the counter always drops
            // back.
            synchronized (this)
            {
                pendingLaunches--;
            }
        }
    }

    /**
     * Remove a finished session and close the Connection Center once none remain.
     */
    public synchronized void onStateChanged(StateChange event)
    {
        // Only events with state 0 are handled; all others are ignored.
        if (event.getState() == 0)
        {
            SessionManager session;
            Enumeration enum1 = sessions.elements();
            while (enum1.hasMoreElements())
            {
                session = (SessionManager) enum1.nextElement();
                int pending = session.getSessionState();
                // Removes just the first listed session in state 4 or 0 per event; the break also
                // leaves the Enumeration before the removal could make it skip elements.
                if (pending == 4 || pending == 0)
                {
                    sessions.removeElement(session);
                    session.removeEventHandler(this);
                    break;
                }
            }
            // While launches are pending a new session may be about to join, so closing waits; the
            // closer is queued on the event queue rather than run on this callback's thread.
            if (pendingLaunches == 0)
            {
                if (autoClose && sessions.isEmpty())
                {
                    EventQueueInvoker.invokeLater(new ConnectionCenterCloser(this));
                }
            }
        }
    }

    /**
     * Authenticate a session and show progress along the way, retrying
     * while the result code is 11.
     */
    private boolean launchSession(SessionManager manager, com.pelvaro.client.icaprofile.IcaProfileWriter profile, DialogWidget progress)
    {
        boolean launched = false;
        ResponseWaiter waiter = new ResponseWaiter(this);
        // program is null when the profile has no InitialProgram entry.
        String program = profile.getString("InitialProgram", null);
        String args = IcaProfileHelper.getCommandLine(profile);
        int percent = 0;

        if (progress != null)
        {
            progress.showMessage(percent, "");
        }

        // Holds the waiter's monitor across launchApp, so a notify from onStateChanged can't be
        // lost before wait is entered.
        synchronized (waiter)
        {
            try
            {
                for (int i = 0; i < MAX_LAUNCH_ATTEMPTS; i++)
                {
                    manager.launchApp(program, args, waiter);
                    while (!waiter.isReady())
                    {
                        waiter.wait();
                    }
                    int state = waiter.getState();
                    // launched reflects only the latest attempt: 0 succeeds, 11 retries, and any
                    // other value stops with false.
                    launched = state == 0;

                    // Example: 11 then 0 shows 33, sleeps 20 seconds, retries, succeeds and later
                    // shows 100; three 11s in a row leave 99 shown after a final sleep, and return
                    // false.
                    if (state == 11)
                    {
                        percent += 33;
                        if (progress != null)
                        {
                            progress.showMessage(percent, "");
                        }
                        StringUtils.sleepSeconds(RETRY_DELAY);
                    }
                    else
                    {
                        break;
                    }
                }
            }
            catch (AppLauncherException x)
            {
            }
            catch (SessionException x)
            {
                // Only this failure is printed; each catch leaves launched false, because a true
                // result breaks out of the loop before another launchApp call.
                x.printStackTrace();
            }
            catch (InterruptedException x)
            {
            }

        }
        if (launched && progress != null)
        {
            progress.showMessage(100, "");
        }

        return launched;
    }

    /**
     * Returns null, after printing the cause, when the profile cannot be built from the applet.
     */
    private AppletICAProfile createApplet()
    {
        AppletICAProfile applet = null;

        try
        {
            applet = new AppletICAProfile(connectionCenter);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        return applet;
    }

    private void initSessionPanel()
    {

        // Auto-close is on when the profile lacks CCAutoClose; onStateChanged reads it.
        autoClose = profile.getBoolean("CCAutoClose", true);

        com.pelvaro.client.widgets.ComponentDialogs dialogs =
            new com.pelvaro.client.widgets.ComponentDialogs(StringUtils.getParentFrame(connectionCenter));

        connectionCenter.getContentPane().setLayout(new BorderLayout());
        panel = new ConnectionCenterPanel(dialogs, profile);
        connectionCenter.getContentPane().add("Center", panel);
    }

    /**
     * Used for controllers that are not the instance: the view becomes the progress widget that
     * activate() passes to launch.
     */
    private void showCenterPanel()
    {
        connectionCenter.getContentPane().setLayout(new BorderLayout());
        ConnectionCenterView view = new ConnectionCenterView(connectionCenter);
        progressListener = view;
        connectionCenter.getContentPane().add("Center", view);
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError so the lookup can sit
     * inside an expression.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException x)
        {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }
}
