package com.pelvaro.client.gui.conncenter;

import com.pelvaro.ConnectionCenter;
import com.pelvaro.client.Bundles;
import com.pelvaro.client.ClientConfig;
import com.pelvaro.client.ClientStrings;
import com.pelvaro.client.gui.HelpHandler;
import com.pelvaro.client.gui.HelpLauncher;
import com.pelvaro.client.gui.MenuHandler;
import com.pelvaro.client.gui.SessionController;
import com.pelvaro.client.gui.StatusPanel;
import com.pelvaro.client.gui.UrlHandler;
import com.pelvaro.client.gui.applet.AppletProfile;
import com.pelvaro.client.gui.application.SessionDisplay;
import com.pelvaro.client.icaprofile.IcaModuleChecker;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.io.hid.HotkeyManager;
import com.pelvaro.client.session.Session;
import com.pelvaro.client.session.SessionEvent;
import com.pelvaro.client.session.SessionException;
import com.pelvaro.client.session.SessionListener;
import com.pelvaro.client.session.SessionTransport;
import com.pelvaro.client.util.DriveMapper;
import com.pelvaro.client.util.PrinterMapper;
import com.pelvaro.client.util.ProfileException;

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
public class SessionCenter implements SessionController,
    SessionListener, HelpHandler {

  /** true if the session center is currently running */
  private static boolean active = false;

  /** the session center instance - only one is allowed */
  private static SessionCenter instance = null;

  /** the status panel */
  private StatusPanel statusPanel;

  /** the profile */
  private IcaProfile profile;

  /** the start page */
  private String startPage;

  /** auto close with no more sessions */
  private boolean autoClose;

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
  public final void init(final ConnectionCenter cc) {
    // The applet reference is stored first because createSettings reads it to build the profile.
    connectionCenter = cc;

    // set up the current language (read applet parameter)
    final String lang = cc.getParameter("language");
    // The language must be set before the first loadStrings so the initial resources match it.
    Bundles.setLanguage(lang);

    // load the string resources
    Bundles.loadStrings();

    // load the settings
    final AppletProfile settings = this.createSettings();

    // check if the system look and feel should be used
    if (settings.getBoolean("SystemLookAndFeel", true)) {
      try {
        // A failing look and feel is ignored and the default one stays in effect.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } catch (final Exception ex) {
        // ignore
      }
    }

    // check for error (any error, really)
    final String errorMsg = settings.getErrorMessage();
    // Any settings error stops init here, so profile and startPage stay null and failed blocks
    // start2 and stop.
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
    startPage = settings.getStartPage();
    // The profile is set before Bundles.setProfile and activate, which both read it.
    profile = settings;

    // reload the string resources with the profile
    Bundles.setProfile(this.profile);
    // Strings are loaded a second time so values from the profile override the ones loaded by
    // language alone.
    Bundles.loadStrings();
    Bundles.initialize();

    // activate this session center
    activate(this);
  }

  /**
   * Checks whether the first session is running.
   * 
   * @return true if the first session is running.
   */
  public synchronized final boolean hasConnectedSession() {
    // Only the first session in the vector is checked; an empty vector gives false.
    final Enumeration e = this.sessions.elements();
    if (e.hasMoreElements()
        && ((Session) e.nextElement()).isRunning()) {
      return true;
    }

    return false;
  }


  /**
   * Checks whether the first session is in a state other than 0 or 4.
   * 
   * @return true if the first session is busy.
   */
  public synchronized final boolean isBusy() {
    final Enumeration e = this.sessions.elements();
    if (e.hasMoreElements() == false) {
      return false;
    }
    // Only the first session decides; states 0 and 4 are the same ones onSessionEvent treats as
    // closed.
    final Session o = (Session) e.nextElement();
    final int s = o.getState();
    if (s == 0 || s == 4) {
      return false;
    }
    return true;
  }

  /**
   * Starts the window creation task unless initialization failed.
   */
  public void start2() {
    if (this.failed) {
      return;
    }

    // Nothing is created when init failed, since the panel and profile were never set up.
    final WindowCreateTask wct = new WindowCreateTask(this);
    wct.start();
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
        final Session s = (Session) e.nextElement();
        s.disconnect();
        this.sessions.removeElement(s);
      }
      // Clearing the instance lets a later SessionCenter become active through activate.
      SessionCenter.active = false;
      SessionCenter.instance = null;

      // destroy the tree
      this.panel.destroy();
      this.panel = null;

      HelpLauncher.unregister(this);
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

      HelpLauncher.register(SessionCenter.instance);

      // init printer and drive mapping
      if (IcaModuleChecker.isModuleAvailable(
          SessionCenter.instance.profile,
          "JICA-cdmN.jar")) {
        // Drive and printer mapping run only when the matching module archive is present.
        DriveMapper.init(SessionCenter.instance.profile);
      }
      if (IcaModuleChecker.isModuleAvailable(
          SessionCenter.instance.profile,
          "JICA-printerN.jar")) {
        PrinterMapper.init(SessionCenter.instance.profile);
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
  public void connect(final String codeBase, final IcaProfile profile,
      final StatusPanel statusPanel) {
    try {
      // The counters are raised and the session list is cloned under the lock, so matching runs
      // without holding it.
      final ReconnectMatcher zder = new ReconnectMatcher();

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
          final Session s = (Session) e.nextElement();

          if (zder.matches(s, profile) == true) {
            rc = launchSession(s, profile, statusPanel);
          }
        }
        if (rc) {
          statusPanel.complete();
        } else {
          // if there's no status panel, then we don't
          // need to remove it :-)
          if (statusPanel != null) {
            // The panel is closed before a new session is made, so the new transport gets a closed
            // panel.
            statusPanel.close();
          }

          try {
            final Session sess = new Session();
            sess.setProfile(profile);
            sess.setCodeBase(codeBase);

            // create the hotkey manager
            final HotkeyManager hkm = new HotkeyManager(profile);
            sess.setHotkeyManager(hkm);

            final SessionDisplay p = SessionDisplay.create(sess, profile);

            final String szIP = IcaModuleChecker.getServerAddress(profile);
            final UrlHandler out = new UrlOpener(this);

            final SessionTransport ihi = new SessionTransport(
                szIP, p.getDisplayTarget(), new MenuHandler(p, profile),
                p.getInputSource(), out);
            ihi.setStatusPanel(statusPanel);
            sess.setTransport(ihi);

            sess.addSessionListener(this);
            // The session is added to the tree before it is added to the list and launched.
            this.panel.addSession(sess);
            synchronized (this) {
              this.sessions.addElement(sess);
            }

            // set up session
            sess.launch();

          } catch (final ProfileException pe) {
            // ignore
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
  public synchronized void onSessionEvent(final SessionEvent evt) {
    // Type 0 is taken as a session closing; every other type is ignored.
    switch (evt.getType()) {
      case 0:
        // check if there are any valid sessions
        final Enumeration e = this.sessions.elements();
        while (e.hasMoreElements()) {
          final Session s = (Session) e.nextElement();
          final int state = s.getState();
          // this is the session that closed remove it
          if (state == 0
              || state == 4) {
            this.sessions.removeElement(s);
            s.removeSessionListener(this);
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
  private boolean launchSession(final Session s,
                                final IcaProfile profile,
                                final StatusPanel statusPanel) {
    boolean rc = false;
    // Waiting on rw under its own lock matches the notify in ResultWaiter.onResult, so a result is
    // not lost.
    final ResultWaiter rw = new ResultWaiter(this);
    String ip = null;

    // extract initial program and address
    ip = profile.getString("InitialProgram", null);

    final String iaddr = IcaModuleChecker.getAddress(profile);

    // show the status panel
    int pc = 0;
    statusPanel.setProgress(pc, "");
    synchronized (rw) {
      try {
        // At most 3 attempts are made. Result 11 asks for another attempt, and progress goes up by
        // 33 each time, giving 33, 66, 99.
        for (int i = 0; i < 3; i++) {
          s.reconnect(ip, iaddr, rw);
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
          statusPanel.setProgress(pc, "");

          // sleep a bit
          ClientStrings.sleep(20);
        }
      } catch (final UnsupportedOperationException uox) {
        // ignore
      } catch (final SessionException ce) {
        ce.printStackTrace();
      } catch (final InterruptedException ie) {
        // ignore
      }
    }
    // increment the status panel is everything went ok
    if (rc) {
      statusPanel.setProgress(100, "");
    }

    return rc;
  }

  private AppletProfile createSettings() {
    // Any failure building the profile gives null here, which init does not check before using it.
    AppletProfile settings = null;
    try {
      settings = new AppletProfile(this.connectionCenter);
    } catch (final Throwable t) {
      t.printStackTrace();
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
    final MenuHandler ccmh = new MenuHandler(this.connectionCenter,
        this.profile);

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
    this.statusPanel = new ShowWindowTask(this.connectionCenter);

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
  public void showHelp(final String topic) {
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
    final String lang = Bundles.getLanguage();

    // we are ready to go, create a url.
    final String path = "help/" + lang + "/" + topic;
    URL url;
    try {
      url = new URL(codeBase, path);
      // In standalone mode the URL is built but nothing is opened.
      if (ClientConfig.isStandalone() == false) {
        // open the page
        appletContext.showDocument(url, "ICAClientHelp");
      }
    } catch (final MalformedURLException e) {
      e.printStackTrace();
      // display an error dialog to alert the user
      final String msg = Bundles.resources.getString("ERROR");
      JOptionPane.showMessageDialog(applet, "***Error in help URL.  "
          + "Codebase: " + codeBase + ", path: " + path + "***", msg,
          JOptionPane.ERROR_MESSAGE);
    }
    return;
  }

  static String getStartPage(final SessionCenter sessionCenter) {
    return sessionCenter.startPage;
  }

  static IcaProfile getProfile(final SessionCenter sessionCenter) {
    return sessionCenter.profile;
  }

  static StatusPanel getStatusPanel(final SessionCenter sessionCenter) {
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
