package com.pelvaro.client.Ui;

/**
 * An interface for components to show various types of information to the user.
 */

public interface MessageSink {

  /**
   * Show the user a message from a component.
   * @param message the message.
   * @param modal should this show a modal dialog?
   * @param category the component that generated the message.
   */
  public void showMessage(String message, boolean modal, int category);
}
