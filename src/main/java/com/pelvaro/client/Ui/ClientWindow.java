package com.pelvaro.client.Ui;

import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.session.SessionManager;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.Locale;

/**
 * A client window.
 */
public interface ClientWindow {

  /**
   * Valid values for setState.
   */
  int MODE_DEFAULT = 0;
  int MODE_FULL = 1;
  int MODE_WINDOWED = 2;

  /**
   * Return the component to be added to the UI.
   */
  Component getComponent();

  /**
   * Change the locale for all string components.
   */
  void setLocale(Locale searchFor);

  void setProfile(IcaProfileReader theProfile);

  /**
   * true switches to full-screen mode.
   */
  public void setFullScreen(boolean t);

  /**
   * Add an {@link ActionListener} to this object so it will be notified of user action.
   */
  void addActionListener(ActionListener l);

  void addSessionModeListener(ActionListener l);

  void setState(int mode);

  /**
   * Registers the session manager that receives session events.
   */
  void setSessionListener(SessionManager session);
}
