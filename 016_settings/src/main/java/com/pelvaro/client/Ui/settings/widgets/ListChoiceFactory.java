package com.pelvaro.client.Ui.settings.widgets;

import com.pelvaro.client.FeatureFlags;

/**
 * A factory for {@link ListChoice} instances.
 */
public class ListChoiceFactory {
  /**
   * Only the static create method is used, so no instances are made.
   */
  private ListChoiceFactory() {
  }

  /**
   * Creates a new view depending on the value of the feature flag.
   * 
   * @return the new list choice
   */
  public static ListChoice create() {
    // The flag is read on every call, so each new view follows its current value.
    if (FeatureFlags.useRichSettingsView()) {
      return new RichSettingsView();
    }
    return new BasicSettingsView();
  }
}
