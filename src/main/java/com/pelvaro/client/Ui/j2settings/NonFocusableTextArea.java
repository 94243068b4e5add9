/*
 * Text area that keyboard focus traversal skips, used for read-only message text.
 */
package com.pelvaro.client.Ui.j2settings;

import javax.swing.JTextArea;

class NonFocusableTextArea extends JTextArea
{
   public boolean isFocusTraversable()
   {
      return false;
   }
}
