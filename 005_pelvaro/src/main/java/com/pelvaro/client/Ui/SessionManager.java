package com.pelvaro.client.Ui;

import com.pelvaro.client.Ui.applet.IcaApplet;
import com.pelvaro.client.Ui.application.IcaApplication;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Vector;

import netscape.security.PrivilegeManager;

/**
 * Keeps the list of open sessions and gives each one its own connect thread.
 */
public final class SessionManager
  implements SessionCloseListener
{
  private static final String LOG_PREFIX = "SessionManager    >";
  private IcaApplet                   applet;
  private static IcaApplet            codeBaseApplet;
  private static SessionManager       instance = null;

  private Locale                      locale;
  private Vector                      sessions;

  /**
   * Without an applet this becomes the static instance; with one, the applet becomes the code-base
   * source.
   */
  public SessionManager(IcaApplet applet)
  {
    this.applet = applet;
    if (this.applet == null)
      instance = this;
    else {
      codeBaseApplet = applet;
    }
    sessions = new Vector();
  }

  public IcaApplet getApplet() {
    return applet;
  }

  public void launch(String[] initialProgram)
  {
    launch(initialProgram, false, false);
  }

  class SessionThread extends Thread
  {
    SessionUi                    session;

    SessionThread(SessionUi sess)
    {
        
      super("SessionUI Thread");
      session = sess;
    }

    public void run()
    {
      session.connect();
    }
  }

  /**
   * A null application launch ends quietly and adds no session; each session then connects on its
   * own thread.
   */
  public void launch(String[] initialProgram, boolean showwindow, boolean recordArgs)
  {
    SessionUi session = null;
    if (this.applet != null) {
      session = this.applet.createSession(initialProgram);
    } else {
       IcaApplication app = IcaApplication.launch(initialProgram);
      if (app == null)
        return;
        if (recordArgs)
            app.setArguments(initialProgram);
            session = new SessionUi(app, app.getLaunchTarget(), showwindow);
    }
    sessions.addElement(session);
    session.setSessionManager(this);
    new SessionThread(session).start();
  }

  /**
   * Guards against the same session being listed twice.
   */
  public void addSession(SessionUi session)
  {
    if (!sessions.contains(session))
    {
      sessions.addElement(session);
    }
  }

  public static URL getCodeBase()
    throws MalformedURLException
  {
    if (codeBaseApplet != null) {
      return codeBaseApplet.getCodeBase();
    }
    // With no applet, the code base is the current working directory as a file URL.
    return new URL(new StringBuffer("file:").append(System.getProperty("user.dir")).toString());
  }

  /**
   * Resolved once and cached. Language and country must both be present, otherwise the JVM default
   * is used.
   */
  public Locale getLocale()
  {
    try {
      // The privilege call is best effort; a runtime failure is ignored and reading continues.
      PrivilegeManager.enablePrivilege("UniversalPropertyRead"); } catch (RuntimeException ex) {
    }
    String lang = null;
    String country = null;
    if (locale == null) {
      lang = null;
      country = null;
      if (applet != null) {
        lang = applet.getParameter("language");
        country = applet.getParameter("country");
      } else {
        lang = System.getProperty("user.language");
        country = System.getProperty("user.country");
      }
      if ((lang != null) && (country != null)) {
        locale = new Locale(lang, country);
      }
    }
    if (locale == null) {
      locale = Locale.getDefault();
    }
    return locale;
  }

  public static SessionManager getInstance() {
    return instance;
  }

  public static void setInstance(SessionManager mgr)
  {
    instance = mgr;
  }

  public void onSessionClosed(SessionUi session)
  {
    sessions.removeElement(session);
  }
}
