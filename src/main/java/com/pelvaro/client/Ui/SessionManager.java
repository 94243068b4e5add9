package com.pelvaro.client.Ui;

import com.pelvaro.JICA;

import java.applet.Applet;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import netscape.security.PrivilegeManager;

/**
 * Gives each launched session its own thread, on which the built JICA.main opens its window.
 */
public final class SessionManager
{
  private static final String LOG_PREFIX = "SessionManager    >";
  private Applet                   applet;
  private static Applet            codeBaseApplet;
  private static SessionManager       instance = null;

  private Locale                      locale;

  /**
   * Without an applet this becomes the static instance; with one, the applet becomes the code-base
   * source.
   */
  public SessionManager(Applet applet)
  {
    this.applet = applet;
    if (this.applet == null)
      instance = this;
    else {
      codeBaseApplet = applet;
    }
  }

  public Applet getApplet() {
    return applet;
  }

  public void launch(String[] initialProgram)
  {
    launch(initialProgram, false, false);
  }

  class SessionThread extends Thread
  {
    String[]                    arguments;

    SessionThread(String[] args)
    {
        
      super("SessionUI Thread");
      arguments = args;
    }

    public void run()
    {
      try {
        JICA.main(arguments);
      } catch (IOException e) {
      }
    }
  }

  /**
   * Each session connects on its own thread.
   */
  public void launch(String[] initialProgram, boolean showwindow, boolean recordArgs)
  {
    new SessionThread(initialProgram).start();
  }

  public static URL getCodeBase()
    throws MalformedURLException
  {
    if (codeBaseApplet != null) {
      return codeBaseApplet.getCodeBase();
    }
    // With no applet, the code base is the current working directory as a file URL.
    String dir = System.getProperty("user.dir");
    return new URL(new StringBuffer("file:").append(dir).append(dir.endsWith("/") ? "" : "/").toString());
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
}
