/*
 * Text area holding the given text that keyboard focus traversal passes over, since
 * isFocusTraversable returns false.
 */
package com.pelvaro.client.Ui.j2settings;

import javax.swing.JTextArea;

class FocuslessTextArea extends JTextArea
{
   private final ProxySettingsPanel owner;

   FocuslessTextArea(ProxySettingsPanel owner, String text)
   {
      super(text);
      this.owner = owner;
   }

   public boolean isFocusTraversable()
   {
      return false;
   }
}
