/*
 * Maps a size code to the value stored under pagecontrol::pagesize on execute: code 2 becomes 1,
 * while code 26 and every other code become 0.
 */
package com.pelvaro.client.upd.datatypes;

class PageSize extends PclCommand {
  private int size;

  public PageSize(int pjlSize) {
    switch (pjlSize) {
      case 2:
        this.size = 1;
        break;
      case 26:
        this.size = 0;
        break;

      default:
        this.size = 0;
        break;
    }
  }

  public String toString() {
    return (super.toString() + " - PageSize(" + this.size + ")");
  }

  public void execute(RenderContext state) {
    state.put("pagecontrol::pagesize", this.size);
  }
}
