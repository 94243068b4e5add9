package com.pelvaro.client.upd.datatypes;

public class LineFeed extends PrinterCommand {

  public String toString() {
    return (super.toString() + " - Line Feed");
  }

  public void execute(GraphicsState state) {
    if (0 != (2 & ((Integer) state.getValue("pagecontrol::linetermination")).intValue())) {
      state.cursor.setX(0);
    }
    state.cursor.lineFeed(1.0);
  }
}
