/*
 * Resets the whole render state on execute; isPrintable reports false for this command.
 */
package com.pelvaro.client.upd.datatypes;

public class ResetPrinter extends PclCommand {
  public String toString() {
    return (super.toString() + " - Reset Printer Command");
  }

  public void execute(RenderContext state) {
    state.reset();
  }

  public boolean isPrintable() {
    return (false);
  }
}
