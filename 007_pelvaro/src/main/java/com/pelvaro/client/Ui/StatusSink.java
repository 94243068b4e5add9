/*
 * Takes status text tagged with an int type, action listeners, and dismiss and show2 calls.
 */
package com.pelvaro.client.Ui;

import java.awt.event.ActionListener;

public interface StatusSink {
   void setStatus(int type, String message);

   void dismiss();

   void addActionListener(ActionListener listener);

   void show2();
}
