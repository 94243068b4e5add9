package com.pelvaro.client.upd.datatypes;

public class PageBreak extends PrinterCommand {
  public String toString() {
    return (super.toString() + " - Page Break");
  }

  public void execute(GraphicsState state) {
    if (0 != (2 & ((Integer) state.getValue("pagecontrol::linetermination")).intValue())) {
      state.cursor.setX(0);
    }
    state.cursor.formFeed(0.0);
  }
}
