/*
 * Sets the font::underline state flag: mode 0 clears it, 3 sets it, -1 removes the key entirely,
 * and any other mode leaves the state unchanged.
 */
package com.pelvaro.client.upd.datatypes;

class FontUnderline extends PrinterCommand {
  private int mode;

  public FontUnderline(int mode) {
    this.mode = mode;
  }

  public String toString() {
    return (super.toString() + " - FontUnderline(" + this.mode + ")");
  }

  public void execute(GraphicsState state) {
    switch (this.mode) {
      case 0:
        state.setBoolean("font::underline", false);
        break;
      case 3:
        state.setBoolean("font::underline", true);
        break;
      case -1:
        state.removeValue("font::underline");
        break;
    }
  }
}
