package com.pelvaro.client.Ui;

import java.util.Locale;
import java.util.Vector;

/**
 * A simple globally accessed class to pass help page requests to a listener. Only the first
 * registered listener is notified.
 */
public class ListenerRegistry {

  /**
   * Access is synchronized on the class; listeners are kept in registration order.
   */
  private static Vector listeners = new Vector();

  // Utility class shouldn't be instantiated
  private ListenerRegistry() {
  }

  public static synchronized void addListener(LocaleListener l) {
    listeners.addElement(l);
  }

  public static synchronized void removeListener(LocaleListener l) {
    listeners.removeElement(l);
  }

  /**
   * Only the first listener is ever notified; later listeners stay dormant until the ones before
   * them are removed.
   */
  private static synchronized LocaleListener firstListener() {
    if (!listeners.isEmpty()) {
      return (LocaleListener) listeners.elementAt(0);
    } else {
      return null;
    }
  }

  /**
   * The listener is called outside the lock, so it may add or remove listeners without deadlock.
   */
  public static void showHelp(String page, Locale locale) {
    LocaleListener listener = firstListener();
    if (listener != null) {
      listener.localeChanged(page, locale);
    }
  }
}
