package com.pelvaro.client.Ui;

import java.awt.Dimension;

/**
 * This is for components that are interested in size change events of their container.
 */
public interface SizeListener {
  /**
   * Receives the container's new size.
   */
  void resize(Dimension d);
}
