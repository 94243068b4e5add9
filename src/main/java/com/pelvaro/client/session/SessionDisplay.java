package com.pelvaro.client.session;

import java.awt.Image;

/**
 * Represents a GUI display that appears to the user
 * for an ICA session.
 */
public interface SessionDisplay {
  /**
   * Get UI title
   * @return current UI title.
   */
  public String getTitle();

  /**
   * Get UI icon
   * @return current UI icon.
   */
  public Image getIcon();

  /**
   * Get image banner
   * @return current image banner.
   */
  public Image getBanner();

  /**
   * Check whether the UI is visible
   * @return current UI visibility.
   */
  public boolean isVisible();

  /**
   * Show the UI
   */
  public void show();

  /**
   * Set the connection progress
   * @param progress
   * @param total
   */
  public void setProgress(int progress, int total);

  /**
   * Hide the UI
   */
  public void hide();
}
