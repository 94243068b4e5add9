/*
 * Moves the cursor down half a line by passing 0.5 to the cursor's lineFeed.
 */
package com.pelvaro.client.upd.datatypes;

class HalfLineFeed extends PrinterCommand {
  public String toString() {
    return (super.toString() + " - Half Line Feed");
  }

  public void execute(GraphicsState state) {
    state.cursor.lineFeed(0.5);
  }
}
