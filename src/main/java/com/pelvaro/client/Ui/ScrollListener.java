package com.pelvaro.client.Ui;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

/**
 * AdjustmentListener for the scrollbars of the {@link ScrollPane}.
 */
class ScrollListener implements AdjustmentListener {

  private final ScrollPane target;

  ScrollListener(ScrollPane target) {
    this.target = target;
  }

  /**
   * Every scrollbar movement, including programmatic changes, causes a refresh of the target
   * panel.
   */
  public void adjustmentValueChanged(AdjustmentEvent e) {
    // User moved a scrollbar; let the content panel update.
    target.updateContentLocation();
  }
}
