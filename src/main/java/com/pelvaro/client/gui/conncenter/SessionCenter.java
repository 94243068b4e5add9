package com.pelvaro.client.gui.conncenter;

import com.pelvaro.ConnectionCenter;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.Ui.ListenerRegistry;
import com.pelvaro.client.Ui.LocaleListener;
import com.pelvaro.client.Ui.SessionHost;
import com.pelvaro.client.Ui.UrlLoader;
import com.pelvaro.client.Ui.applet.AppletICAProfile;
import com.pelvaro.client.Ui.application.ReconnectHandler;
import com.pelvaro.client.Ui.application.SessionWindow;
import com.pelvaro.client.Ui.conncenter.ConnectionCenterView;
import com.pelvaro.client.Ui.conncenter.SessionMatcher;
import com.pelvaro.client.icaprofile.IcaProfileHelper;
import com.pelvaro.client.icaprofile.IcaProfileWriter;
import com.pelvaro.client.session.ConnectionContext;
import com.pelvaro.client.session.EventHandler;
import com.pelvaro.client.session.Factories;
import com.pelvaro.client.session.SessionException;
import com.pelvaro.client.session.AppLauncherException;
import com.pelvaro.client.session.SessionManager;
import com.pelvaro.client.session.StateChange;
import com.pelvaro.client.util.ClientSetup;
import com.pelvaro.client.util.DriveDetectionLoader;
import com.pelvaro.client.util.LocalizedException;
import com.pelvaro.client.widgets.ComponentDialogs;
import com.pelvaro.client.widgets.DialogWidget;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * The SessionCenter class is the main Connection Center class that represents
 * the base of the initialization.
 */
public class SessionCenter implements SessionHost,
    EventHandler, LocaleListener {

  /** true if the session center is currently running */
  private static boolean active = false;

  /** the session center instance - only one is allowed */
  private static SessionCenter instance = null;

  /** the status panel */
  private DialogWidget statusPanel;

  /** the profile */
  private IcaProfileWriter profile;

  /** the start page */
  private String startPage;

  /** auto close with no more sessions */
  private boolean autoClose;

  /** the failure of the settings' loading, or null */
  private String settingsError;

  /** true if settings loading failed */
  private boolean failed = false;

  /** pending session count: used to deter auto-closes */
  private volatile int pendingCount = 0;

  /** the vector to hold current active sessions */
  private Vector sessions = new Vector();

  /** main CC panel */
  private ConnectionCenterPanel panel;

  /** the Applet / Main class */
  ConnectionCenter connectionCenter;

  /** the number of sessions launched */
  private int launchCount = 0;

  /**
   * Initializes the session center from the applet's parameters and
   * settings.
   *
   * @param cc the applet
   */
  public final void attach(final ConnectionCenter cc) {
    // The applet reference is stored first because createSettings reads it to build the profile.
    connectionCenter = cc;

    // set up the current language (the default one until the profile is read)
    PlatformInfo.detectPlatform();
    // Strings are first loaded for the default locale so that the profile can be built.
    LocaleManager.loadEngineStrings(java.util.Locale.getDefault());

    // load the settings
    final AppletICAProfile settings = this.createSettings();

    // check if the system look and feel should be used
    if (settings != null && settings.getBoolean("SystemLookAndFeel", true)) {
      try {
        // A failing look and feel is ignored and the default one stays in effect.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } catch (final Exception ex) {
        // ignore
      }
    }

    // check for error (any error, really)
    final String errorMsg = this.settingsError;
    // Any settings error stops init here, so profile and startPage stay null and failed blocks
    // activate and stop.
    if (errorMsg != null) {
      // display the panel
      try {
        // The panel is added on the event thread and waited for, so the error dialog queued next
        // appears over it.
        EventQueue.invokeAndWait(new ShowPanelTask(this));
      } catch (final InterruptedException ex) {
        // ignore
      } catch (final InvocationTargetException ite) {
        // ignore
      }

      // show the warning dialog
      EventQueue.invokeLater(new ErrorDialogTask(this, errorMsg));

      // record the error
      failed = true;
      return;
    }

    // extract the start page and profile
    startPage = settings.getApplicationServer();
    // The profile is set before the strings are reloaded and activate, which both read it.
    profile = settings;

    // reload the string resources with the profile's locale
    final java.util.Locale locale = LocaleManager.resolveLocale(this.profile, cc);
    cc.setLocale(locale);
    LocaleManager.loadEngineStrings(locale);
    LocaleManager.loadConnectionCenterStrings(locale);

    // activate this session center
    activate(this);
  }

  /**
   * Checks whether the first session is running.
   * 
   * @return true if the first session is running.
   */
  public synchronized final boolean isFullyConnected() {
    // Only the first session in the vector is checked; an empty vector gives false.
    final Enumeration e = this.sessions.elements();
    if (e.hasMoreElements()
        && ((SessionManager) e.nextElement()).isAlive()) {
      return true;
    }

    return false;
  }


  /**
   * Checks whether the first session is in a state other than 0 or 4.
   * 
   * @return true if the first session is busy.
   */
  public synchronized final boolean isTransitioning() {
    final Enumeration e = this.sessions.elements();
    if (e.hasMoreElements() == false) {
      return false;
    }
    // Only the first session decides; states 0 and 4 are the same ones onSessionEvent treats as
    // closed.
    final SessionManager o = (SessionManager) e.nextElement();
    final int s = o.getSessionState();
    if (s == 0 || s == 4) {
      return false;
    }
    return true;
  }

  /**
   * Starts the window creation task unless initialization failed.
   */
  public void activate() {
    if (this.failed) {
      return;
    }

    // Nothing is created when init failed, since the panel and profile were never set up.
    new ConnectionThread(this).start();
  }

  /**
   * Stop method of this class
   */
  public synchronized void stop() {
    if (this.failed) {
      return;
    }

    // only run if this is the active instance
    if (this == SessionCenter.instance) {
      // close and shutdown all pending sessions
      final Enumeration e = ((Vector) this.sessions.clone()).elements();
      // The loop walks a clone, because removing from the live vector while enumerating it would
      // skip elements.
      while (e.hasMoreElements()) {
        final SessionManager s = (SessionManager) e.nextElement();
        s.close();
        this.sessions.removeElement(s);
      }
      // Clearing the instance lets a later SessionCenter become active through activate.
      SessionCenter.active = false;
      SessionCenter.instance = null;

      // destroy the tree
      this.panel.disposeDialog();
      this.panel = null;

      ListenerRegistry.removeListener(this);
    }
  }

  /**
   * Opens the settings through reflection, since the settings classes may
   * not be present.
   */
  public void openSettings() {
    try {
      // The class is loaded by name, so a missing class or a class format error is swallowed and
      // nothing opens.
      final Class settingsClass = Class.forName("com.pelvaro.client.Ui.j2settings.SettingsDialog");
      final Method settingsMethod = settingsClass.getMethod("show", java.awt.Component.class);
      settingsMethod.invoke(null, new Object[] { null });
    } catch (final Exception ex) {
      // ignore
    } catch (final ClassFormatError err) {
      // ignore
    }
  }

  /**
   * Activates the given instance, if none is active. If there is an active
   * instance, the new one shows the status panel.
   * @param inst the instance to activate
   */
  private static synchronized void activate(final SessionCenter inst) {
    // Only the first caller becomes the instance; any later one shows a status panel and leaves
    // active false.
    if (SessionCenter.instance == null) {
      SessionCenter.instance = inst;
      // The panel is created before help registration and mapper init, which read the instance's
      // profile.
      SessionCenter.instance.initPanel();
      SessionCenter.active = true;

      ListenerRegistry.addListener(SessionCenter.instance);

      // init printer and drive mapping
      if (IcaProfileHelper.isCdmArchiveListed(SessionCenter.instance.profile)) {
        // Drive and printer mapping run only when the matching module archive is present.
        DriveDetectionLoader.runDriveDetection(SessionCenter.instance.profile);
      }
      if (IcaProfileHelper.isPrinterArchiveListed(SessionCenter.instance.profile)) {
        ClientSetup.apply(SessionCenter.instance.profile);
      }
    } else {
      inst.showStatusPanel();
      SessionCenter.active = false;
    }
  }

  /**
   * Launches a session using the given profile, or reconnects a matching
   * existing session.
   * 
   * @param codeBase
   *          code base passed to the session
   * @param profile
   *          ICA profile
   * @param statusPanel
   *          status panel showing the progress
   */
  public void connect(final String codeBase, final IcaProfileWriter profile,
      final DialogWidget statusPanel) {
    try {
      // The counters are raised and the session list is cloned under the lock, so matching runs
      // without holding it.
      final SessionMatcher matcher = new SessionMatcher();

      // keep track of launches
      Vector vec;
      synchronized (this) {
        this.launchCount++;
        // The pending count stops onSessionEvent from auto-closing while this launch is under way;
        // the finally block lowers it again.
        this.pendingCount++;
        vec = (Vector) this.sessions.clone();
      }

      try {
        // check auto-reconnect
        boolean rc = false;
        final Enumeration e = vec.elements();
        // The loop stops at the first session that reconnects; a match that fails to reconnect
        // goes on to the next one.
        while (e.hasMoreElements() && rc == false) {
          final SessionManager s = (SessionManager) e.nextElement();

          if (matcher.matches(s, profile) == true) {
            rc = launchSession(s, profile, statusPanel);
          }
        }
        if (rc) {
          if (statusPanel != null) {
            statusPanel.hide();
          }
        } else {
          // if there's no status panel, then we don't
          // need to remove it :-)
          if (statusPanel != null) {
            // The panel is closed before a new session is made, so the new transport gets a closed
            // panel.
            statusPanel.resetProgress();
          }

          SessionManager sess = null;
          try {
            sess = new SessionManager();
            sess.setProfile(profile);
            sess.setSessionName(codeBase);
            sess.setModule(new ReconnectHandler(sess, profile));

            // create the hotkey manager
            sess.setHidDispatcher(Factories.create(profile));

            final SessionWindow p = SessionWindow.open(sess, profile);

            final String title = IcaProfileHelper.getWindowTitle(profile);
            final UrlLoader out = new UrlOpener(this);

            final ConnectionContext context = new ConnectionContext(
                title, p.getCanvas(), new ComponentDialogs(p),
                p.getPanel(), p.getCanvas(), out);
            context.setWidget(statusPanel);
            sess.setDisplay(context);

            sess.addEventHandler(this);
            // The session is added to the tree before it is added to the list and launched.
            this.panel.addSession(sess);
            synchronized (this) {
              this.sessions.addElement(sess);
            }

            // set up session
            sess.enableConnectOnStart();
            sess.connect();

          } catch (final LocalizedException pe) {
            boolean listed;
            synchronized (this) {
              listed = this.sessions.removeElement(sess);
            }
            if (listed) {
              sess.removeEventHandler(this);
              sess.close();
            }
            JOptionPane.showMessageDialog(this.connectionCenter, pe.getLocalizedMessage(),
                LocaleManager.engineStrings.getString("ERROR"), JOptionPane.ERROR_MESSAGE);
          }
        }
      } finally {
        // keep track of launches
        synchronized (this) {
          this.pendingCount--;
        }
      }
    } catch (final Throwable t) {
      // checked exceptions are passed on unchanged
      throw rethrowUnchecked(t);
    }
  }

  /**
   * Handler for session events. Only a session closed event is processed.
   * @param evt the session event
   */
  public synchronized void onStateChanged(final StateChange evt) {
    // Type 0 is taken as a session closing; every other type is ignored.
    switch (evt.getState()) {
      case 0:
        // check if there are any valid sessions
        final Enumeration e = this.sessions.elements();
        while (e.hasMoreElements()) {
          final SessionManager s = (SessionManager) e.nextElement();
          final int state = s.getSessionState();
          // this is the session that closed remove it
          if (state == 0
              || state == 4) {
            this.sessions.removeElement(s);
            s.removeEventHandler(this);
            break;
          }
        }

        // shutdown the applet if auto-close is enabled and
        // if there are no active sessions left
        if (this.pendingCount == 0
            && this.autoClose == true
            && this.sessions.isEmpty() == true) {
          EventQueue.invokeLater(new CloseAppletTask(this));
        }
        break;

      default:
        break;
    }
  }

  /**
   * Reconnects the given session using the given profile and status panel.
   * 
   * @param s the session to reconnect
   * @param profile the ICA profile
   * @param statusPanel the status panel showing the progress
   * @return true if the reconnect succeeded
   */
  private boolean launchSession(final SessionManager s,
                                final IcaProfileWriter profile,
                                final DialogWidget statusPanel) {
    boolean rc = false;
    // Waiting on rw under its own lock matches the notify in ResultWaiter.onResult, so a result is
    // not lost.
    final ResultWaiter rw = new ResultWaiter(this);
    String initialProgram = null;

    // extract initial program and address
    initialProgram = profile.getString("InitialProgram", null);

    final String commandLine = IcaProfileHelper.getCommandLine(profile);

    // show the status panel
    int pc = 0;
    if (statusPanel != null) {
      statusPanel.showMessage(pc, "");
    }
    synchronized (rw) {
      try {
        // At most 3 attempts are made. Result 11 asks for another attempt, and progress goes up by
        // 33 each time, giving 33, 66, 99.
        for (int i = 0; i < 3; i++) {
          s.launchApp(initialProgram, commandLine, rw);
          // wait for the async call to finish
          while (rw.isDone() == false) {
            // The loop checks isDone again so a spurious wakeup does not end the wait early.
            rw.wait();
          }
          // check whether reconnect is due
          final int code = rw.getResult();
          // Only result 0 counts as success; a result other than 11 ends the loop.
          rc = (code == 0);
          if (code != 11) // ReconnectRequired
          {
            break;
          }
          pc += 33;
          if (statusPanel != null) {
            statusPanel.showMessage(pc, "");
          }

          // sleep a bit
          StringUtils.sleepSeconds(20);
        }
      } catch (final AppLauncherException uox) {
        // ignore
      } catch (final SessionException ce) {
        ce.printStackTrace();
      } catch (final InterruptedException ie) {
        // ignore
      }
    }
    // increment the status panel is everything went ok
    if (rc && statusPanel != null) {
      statusPanel.showMessage(100, "");
    }

    return rc;
  }

  private AppletICAProfile createSettings() {
    // Any failure building the profile gives null here, and its text becomes init's error.
    AppletICAProfile settings = null;
    try {
      settings = new AppletICAProfile(this.connectionCenter);
    } catch (final Throwable t) {
      t.printStackTrace();
      this.settingsError = t.toString();
    }

    return settings;
  }

  /**
   * Initializes the connection center panel and adds it to the applet's
   * content panel.
   */
  private void initPanel() {
    // find whether the applet should auto-close
    this.autoClose = this.profile.getBoolean("CCAutoClose", true);

    // create the menu / command handler
    final ComponentDialogs ccmh = new ComponentDialogs(
        StringUtils.getParentFrame(this.connectionCenter));

    // set up the connectionCenter's main content pane
    this.connectionCenter.getContentPane().setLayout(
        new BorderLayout());
    // create the main connection center panel
    this.panel = new ConnectionCenterPanel(ccmh, this.profile);
    // add the wrapper panel to the applet's content panel
    this.connectionCenter.getContentPane().add("Center", this.panel);

  }

  /**
   * Shows the status panel.
   */
  private void showStatusPanel() {
    // set up the connectionCenter's main content pane
    this.connectionCenter.getContentPane().setLayout(
        new BorderLayout());

    // create the status panel
    this.statusPanel = new ConnectionCenterView(this.connectionCenter);

    // add the wrapper panel to the applet's content panel
    this.connectionCenter.getContentPane().add("Center",
        (Component) this.statusPanel);
  }


  /**
   * Shows the specified help file of the active instance. The topic is
   * relative to the help directory, excluding the language component.
   * 
   * @param topic
   *          Topic file to go to.
   */
  public void localeChanged(final String topic, final java.util.Locale locale) {
    // The static instance is used, not this, so help always comes from the active applet.
    final Applet applet = SessionCenter.instance.connectionCenter;
    final AppletContext appletContext = applet.getAppletContext();

    if (appletContext == null
        || "com.pelvaro".equals(appletContext.getClass().getPackage()) == true) {
      return;
    }

    // must have valid codeBase
    final URL codeBase = applet.getCodeBase();
    if (codeBase == null) {
      return;
    }

    // get language-specific directory
    final String lang = LocaleManager.normalizeLanguage(locale.getLanguage());

    // we are ready to go, create a url.
    final String path = "help/" + lang + "/" + topic;
    URL url;
    try {
      url = new URL(codeBase, path);
      // In standalone mode the URL is built but nothing is opened.
      if (PlatformInfo.isMacOsAndClient() == false) {
        // open the page
        appletContext.showDocument(url, "ICAClientHelp");
      }
    } catch (final MalformedURLException e) {
      e.printStackTrace();
      // display an error dialog to alert the user
      final String msg = LocaleManager.engineStrings.getString("ERROR");
      JOptionPane.showMessageDialog(applet, "***Error in help URL.  "
          + "Codebase: " + codeBase + ", path: " + path + "***", msg,
          JOptionPane.ERROR_MESSAGE);
    }
    return;
  }

  static String getStartPage(final SessionCenter sessionCenter) {
    return sessionCenter.startPage;
  }

  static IcaProfileWriter getProfile(final SessionCenter sessionCenter) {
    return sessionCenter.profile;
  }

  static DialogWidget getStatusPanel(final SessionCenter sessionCenter) {
    return sessionCenter.statusPanel;
  }

  static SessionCenter getInstance() {
    return SessionCenter.instance;
  }

  /**
   * Generic erasure lets a checked Throwable be thrown without declaring it; the return type only
   * lets callers write "throw".
   */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(
      final Throwable thrown) throws T {
    throw (T) thrown;
  }

}
