/*
 * Hides and then disposes the given session window on a separate, named thread.
 */
package com.pelvaro.client.Ui.application;

class CloseWindowThread extends Thread
{
  private final SessionWindow window;

  CloseWindowThread(SessionWindow window, String name)
  {
    super(name);
    this.window = window;
  }

  public void run()
  {
    window.setVisible(false);
    window.dispose();
  }
}
