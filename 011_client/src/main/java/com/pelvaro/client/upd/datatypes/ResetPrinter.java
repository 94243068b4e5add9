package com.pelvaro.client.upd.datatypes;

public class ResetPrinter extends PrinterCommand {
  public String toString() {
    return (super.toString() + " - Reset Printer Command");
  }

  public void execute(GraphicsState state) {
    state.reset();
  }

  public boolean isActive() {
    return (false);
  }
}
