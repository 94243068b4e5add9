/*
 * Base for settings dialogs whose content is a tabbed panel above the button row. A subclass calls
 * buildPanel, optionally with a tab listener; it creates the panel, lays out the buttons and sends
 * the panel's key events to this dialog. Until then contentPanel is null, so the page helpers do
 * nothing and getSelectedKey returns null. keyPressed turns Ctrl with Tab, Page Up or Page Down
 * into page switches, and each switch moves focus to the first focusable component of the new
 * page.
 */
package com.pelvaro.client.Ui.settings;

import com.pelvaro.client.Ui.settings.widgets.ButtonDialog;
import com.pelvaro.client.Ui.settings.widgets.TabListener;
import com.pelvaro.client.Ui.settings.widgets.TabbedContainer;
import com.pelvaro.client.Ui.settings.widgets.TabbedPanel;
import com.pelvaro.client.widgets.BaseDialog;
import com.pelvaro.client.widgets.Dialogs;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;

public abstract class TabbedSettingsDialog extends ButtonDialog
{
   /**
    * Null until buildPanel runs; subclasses read it directly.
    */
   protected TabbedContainer contentPanel = null;

   public TabbedSettingsDialog(Component parent)
   {
      // The one-argument form is modal.
      this(parent, true);
   }

   public TabbedSettingsDialog(Component parent, boolean modal)
   {
      super(parent, modal);
   }

   protected Container createPanel()
   {
      // Same panel, with no tab listener.
      return buildPanel(null);
   }

   protected Container buildPanel(TabListener listener)
   {
      contentPanel = new TabbedPanel(10);
      if (listener != null)
      {
         contentPanel.addTabListener(listener);
      }
      add("Center", contentPanel);
      layoutButtons();
      // Sends the panel's own key events to this dialog's keyPressed.
      contentPanel.addKeyListener(this);
      return (Container)contentPanel;
   }

   protected String getSelectedKey()
   {
      if (contentPanel != null)
      {
         return contentPanel.getSelectedName();
      }
      return null;
   }

   protected void showError(String message)
   {
      showMessage(BaseDialog.messages.getString("ERROR"), message);
   }

   protected void showMessage(String title, String message)
   {
      Dialogs.showMessage(this, title, message);
   }

   protected void showPreviousPage()
   {
      if (contentPanel != null)
      {
         contentPanel.showPrevious();
         // Focus moves into the newly selected page.
         focusFirstTraversable(contentPanel.getSelectedPage());
      }
   }

   protected void showNextPage()
   {
      if (contentPanel != null)
      {
         contentPanel.showNext();
         focusFirstTraversable(contentPanel.getSelectedPage());
      }
   }

   // Ctrl+Tab / Ctrl+PageDown go to the next page, Ctrl+Shift+Tab / Ctrl+PageUp to the previous one.
   public void keyPressed(KeyEvent keyevent)
   {
      int i = keyevent.getKeyCode();
      int j = keyevent.getModifiers();
      switch(i)
      {
         case 9:
            // Modifier bits 2 and 1 are the AWT Ctrl and Shift masks. Tab, Page Up or Page Down
            // without Ctrl falls out of the switch without reaching super.keyPressed.
            if ((j & 2) != 0)
            {
               if ((j & 1) != 0)
               {
                  showPreviousPage();
               }
               else
               {
                  showNextPage();
               }
               keyevent.consume();
            }
            break;

         case 33:
            if ((j & 2) != 0)
            {
               showPreviousPage();
               keyevent.consume();
            }
            break;

         case 34:
            if ((j & 2) != 0)
            {
               showNextPage();
               keyevent.consume();
            }
            break;

         default:
            // Every other key goes to the superclass's handling.
            super.keyPressed(keyevent);
            break;
      }
   }

   /**
    * Searches depth-first. A focusable component takes focus itself; otherwise its children are
    * tried in order, and the first success stops the search. Returns false if nothing in the tree
    * can take focus.
    */
   private boolean focusFirstTraversable(Component component)
   {
      if (component.isFocusTraversable())
      {
         component.requestFocus();
         return true;
      }
      if (component instanceof Container)
      {
         Component[] components = ((Container)component).getComponents();
         for (int i1 = 0; i1 < components.length; i1++)
         {
            if (focusFirstTraversable(components[i1]))
            {
               return true;
            }
         }

         return false;
      }
      return false;
   }
}
