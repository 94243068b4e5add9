package com.pelvaro.client.Ui;

import java.util.Locale;

/**
 * Asked by {@link ListenerRegistry#showHelp} to show a help page.
 */
public interface LocaleListener {
  /**
   * Called with the help page and locale passed to ListenerRegistry.showHelp.
   */
  void localeChanged(String bundle, Locale locale);
}
