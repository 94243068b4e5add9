/*
 * Declares a single callback that receives status text to show.
 */
package com.pelvaro.client.Ui;

public interface StatusSink {

  void showStatus2(String what);
}
