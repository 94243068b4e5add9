package com.pelvaro.client.Ui;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

/**
 * AdjustmentListener for the scrollbars of the {@link ContentPanel}.
 */
class ScrollListener implements AdjustmentListener {

  private final ContentPanel target;

  ScrollListener(ContentPanel target) {
    this.target = target;
  }

  /**
   * Every scrollbar movement, including programmatic changes, causes a refresh of the target
   * panel.
   */
  public void adjustmentValueChanged(AdjustmentEvent e) {
    // User moved a scrollbar; let the content panel update.
    ContentPanel.refresh(target);
  }
}
