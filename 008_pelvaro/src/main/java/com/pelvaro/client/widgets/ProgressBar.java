/*
 * Draws a percentage bar that animates toward the last value given to setProgress. A daemon
 * thread, started by addNotify or setProgress, steps the shared value field toward target and
 * repaints. removeNotify interrupts that thread and drops it, and the thread's loop also ends once
 * the component stops showing.
 */
package com.pelvaro.client.widgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

final class ProgressBar extends Component implements Runnable {
  /**
   * Percentage currently drawn (value) and percentage requested (target); both are written from
   * the caller's thread and from the animation thread.
   */
  private float value = 0;
  private float target = 0;
  private Thread worker;

  private static final int PREF_WIDTH = 250;
  private static final int PREF_HEIGHT = 30;
  private static final int MARGIN = 8;
  private static final int BAR_WIDTH = PREF_WIDTH - 2 * MARGIN;

  public ProgressBar() {
  }

  /**
   * Update displayed value.
   */
  private void setDisplayedValue(float newValue) {
    // Repaints a strip that starts at the old value's pixel; for example, an old value of 50 gives
    // x = 8 + 234 * 0.5 = 125.
    float oldDisplayed = value;
    value = newValue;
    // Repaint only the part of the bar that changed.
    repaint((int)(MARGIN + (BAR_WIDTH * oldDisplayed * 0.01)), MARGIN,
            (int)(MARGIN + (BAR_WIDTH * (value - oldDisplayed) * 0.01)),
            PREF_HEIGHT - 2 * MARGIN);
  }

  /**
   * Sets the percentage completion, to a value between 0 and 100.
   * @param newValue The new value.
   * @throws IllegalArgumentException if newValue is outside the
   *  range 0 to 100 (inclusive).
   */
  public void setProgress(int newValue) {
    if (newValue < 0 || newValue > 100) {
      throw new IllegalArgumentException("Progress percentage out of range: " + newValue);
    }
    // Snaps the display to the previous target first, so an unfinished animation completes at once
    // before the new target applies.
    setDisplayedValue(target);
    target = newValue;

    // Start animation thread, if not already running
    if (worker == null || !worker.isAlive()) {
      startWorker();
    } else {
      // Wakes the worker from its sleep so it starts stepping toward the new target immediately.
      worker.interrupt();
    }
  }

  /**
   * Synchronized so that concurrent calls from addNotify and setProgress cannot both create a
   * thread.
   */
  private synchronized void startWorker() {
    if (worker == null || !worker.isAlive()) {
      worker = new Thread(this, "Progress Bar");
      worker.setDaemon(true);
      worker.start();
    }
  }

  private synchronized void stopWorker() {
    if (worker == null) {
      return;
    }
    if (worker.isAlive()) {
      worker.interrupt();
    }
    worker = null;
  }

  public void run() {
    while (isShowing()) {
      if (value < target) {
        // Target value changed; animate
        float delta = (target - value) / 10;
        if (delta <= 1) {
          delta = 1;
        }
        float newValue = value + delta;
        if (newValue > target) {
          newValue = target;
        }
        setDisplayedValue(newValue);
        try {
          Thread.sleep(100);
        } catch (InterruptedException ie) {
          // Ignore
        }
      } else {
        // At target
        try {
          Thread.sleep(1000);
        } catch (InterruptedException ie) {
          // Ignore
        }
      }
    }
  }

  public void addNotify() {
    super.addNotify();
    startWorker();
  }

  public void removeNotify() {
    super.removeNotify();
    stopWorker();
  }

  public Dimension getPreferredSize() {
    return new Dimension(PREF_WIDTH, PREF_HEIGHT);
  }

  public void update(Graphics g) {
    paint(g);
  }

  public void paint(Graphics g) {
    // The outline sits 4 px outside the fill area; the fill is BAR_WIDTH * value / 100 wide, so
    // 25% gives 58 px.
    g.drawRect(MARGIN - 4, MARGIN - 4, BAR_WIDTH + 8, PREF_HEIGHT - 2 * MARGIN + 8);
    g.setColor(Color.red);
    g.fillRect(MARGIN, MARGIN, (int)(BAR_WIDTH * value / 100), PREF_HEIGHT - 2 * MARGIN);
  }
}
