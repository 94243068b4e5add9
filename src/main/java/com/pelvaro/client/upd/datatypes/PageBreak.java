/*
 * Resets the cursor's vertical position to 0.0, and also sets X to 0 when bit value 2 of
 * pagecontrol::linetermination is set.
 */
package com.pelvaro.client.upd.datatypes;

public class PageBreak extends PclCommand {
  public String toString() {
    return (super.toString() + " - Page Break");
  }

  public void execute(RenderContext state) {
    if (0 != (2 & ((Integer) state.get("pagecontrol::linetermination")).intValue())) {
      state.cursor.setX(0);
    }
    state.cursor.setVerticalPosition(0.0);
  }
}
