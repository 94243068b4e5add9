package com.pelvaro.client.Ui;

import java.util.Locale;

/**
 * Notified by {@link LocaleManager} when the locale changes.
 */
public interface LocaleListener {
  /**
   * Called with the bundle name and new locale passed to fireLocaleChanged.
   */
  void localeChanged(String bundle, Locale locale);
}
