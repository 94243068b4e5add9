/*
 * Stores one boxed int, double or boolean under a state key on execute. The constructor chosen
 * fixes the boxed type, and readers such as LineFeed cast the stored value, for example to
 * Integer.
 */
package com.pelvaro.client.upd.datatypes;

class SettingCommand extends PclCommand {
  private Object value;
  private String key;

  public SettingCommand(String key, int value) {
    this.value = new Integer(value);
    this.key = key;
  }

  public SettingCommand(String key, double value) {
    this.value = new Double(value);
    this.key = key;
  }

  public SettingCommand(String key, boolean value) {
    this.value = value ? Boolean.TRUE : Boolean.FALSE;
    this.key = key;
  }

  public String toString() {
    return (super.toString() + " " + this.key + " => " + this.value);
  }

  public void execute(RenderContext state) {
    state.put(this.key, this.value);
  }
}
