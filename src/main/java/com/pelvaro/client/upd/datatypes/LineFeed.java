/*
 * Moves the cursor down by 1.0 through moveVerticalInches, first setting X to 0 when bit value 2
 * of pagecontrol::linetermination is set.
 */
package com.pelvaro.client.upd.datatypes;

public class LineFeed extends PclCommand {

  public String toString() {
    return (super.toString() + " - Line Feed");
  }

  public void execute(RenderContext state) {
    if (0 != (2 & ((Integer) state.get("pagecontrol::linetermination")).intValue())) {
      state.cursor.setX(0);
    }
    state.cursor.moveVerticalInches(1.0);
  }
}
