package com.pelvaro.client.Ui.settings.widgets;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.widgets.BaseDialog;
import com.pelvaro.client.widgets.PaddedFlowLayout;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Base class for a ButtonDialog - a Dialog with ok, cancel, help buttons.
 */
public abstract class ButtonDialog extends BaseDialog
{
 protected static ResourceBundle bundle;
 /**
  * CANCEL_COMMAND = name of command when user hits cancel
  * HELP_COMMAND = name of help command.
  * bundle = resource bundle for localized strings.
  * cancelButton = cancel button.
  * helpButton = help button.
  * resizable - true if we can be resized.
  */
 public static final String CANCEL_COMMAND = "CANCEL";
 public static final String HELP_COMMAND = "HELP";
 private final Button cancelButton = new Button();
 private final Button helpButton = new Button();
 private boolean resizable;

 /**
  * Create a Button Dialog.
  */
 public ButtonDialog (Component parent)
 {
  this(parent, true);
 }

 /**
  * Create an optionally resizable Button Dialog.
  */
 public ButtonDialog (Component parent, boolean resizable)
 {
  super(parent, resizable);

  // The bundle is static, so it is loaded from the first dialog's locale and shared by all later
  // dialogs.
  if (bundle == null)
  {
   com.pelvaro.client.LocaleManager.loadConfigStrings(getLocale());
   bundle = com.pelvaro.client.LocaleManager.configStrings;
  }
  // Labels come from the base class's resources, with the command names as keys.
  cancelButton.setLabel(resources.getString (CANCEL_COMMAND));
  cancelButton.setActionCommand(CANCEL_COMMAND);
  cancelButton.addActionListener(this);
  cancelButton.addKeyListener(this);
  helpButton.setLabel(resources.getString (HELP_COMMAND));
  helpButton.setActionCommand(HELP_COMMAND);
  helpButton.addActionListener(this);
  helpButton.addKeyListener(this);
  if(PlatformInfo.isMacOsAndClient())
  {
      // Help is disabled on this platform but still laid out.
      helpButton.setEnabled(false);
  }
 }

 /**
  * layoutButtons - layout the ok, cancel, help buttons.
  */
 protected final void layoutButtons()
 {
  // Buttons are right aligned in the order OK, Cancel, Help.
  buttonPanel.setLayout(
   new PaddedFlowLayout(FlowLayout.RIGHT));

  buttonPanel.add(okButton);
  buttonPanel.add(cancelButton);
  buttonPanel.add(helpButton);
 }

 /**
  * showHelp - launch user's help.
  * By default we launch the page given by getHelpPage().
  */
 protected void showHelp()
 {
  showHelpPage(getHelpPage(), getLocale());
 }

    protected abstract String getHelpPage();

 /**
  * showHelpPage - launch user's help.
  * This one is concrete, and lets you specify the htmlfile to open.
  * @param htmlfile the page to open
  */
 protected void showHelpPage(String htmlfile, Locale locale)
 {
  com.pelvaro.client.Ui.ListenerRegistry.showHelp(htmlfile, locale);
 }

        /**
         * close() - dispose ourselves
         */
        protected void close()
        {
        setVisible(false);
        dispose();
        }

        /**
         * handleAction - one of the buttons was pushed.
         * @param action the name of the button being pushed.
         */
        protected void handleAction(String action)
        {
                if (CANCEL_COMMAND.equals(action))
                {
                        onCancel();
                }
                else if (HELP_COMMAND.equals(action))
                {
                        showHelp();
                }
                else
                {
                        super.handleAction(action);
                }
        }

        /**
         * keyPressed - handle the return and F1 cases for this dialog specifically.
         * @param evt the KeyEvent pressed
         */
        public void keyPressed(KeyEvent evt)
        {
                int keycode = evt.getKeyCode();
                // The return value is discarded; modifiers do not affect the handling.
                evt.getModifiers();

                switch(keycode)
                {
                case (KeyEvent.VK_ENTER):
                {
                        Object source = evt.getSource();
                        // Enter on a button runs that button's command, so Enter on Cancel cancels
                        // rather than confirming.
                        if (source instanceof Button)
                        {
                                Button sourcebutton = (Button)source;
                                String action = sourcebutton.getActionCommand();
                                handleAction(action);
                        }
                        else
                        {
                                // When this check holds, Enter outside a button does nothing and
                                // the event is not consumed.
                                if (PlatformInfo.isSupportedByClient())
                                {
                                    break;
                                }
                                onOk();
                        }
                        evt.consume();
                        break;
                }
                case (KeyEvent.VK_F1):
                {
                        showHelp();
                        evt.consume();
                        break;
                }

                default:
                {
                        super.keyPressed(evt);
                        break;
                }
                }
        }

        /**
         * windowOpened - handle layout of the dialog.
         * Get here the first time we get activated, and set min size.
         * @param e the WindowEvent signalling we've opened.
         */
        public void windowOpened(WindowEvent e)
        {
                // Dialog doesn't respect minimum size so enforce it self
                // so dialogs don't shrink in size
                Dimension size = getSize();
                // The shortfall is added to the preferred size. Example: 300 wide against a 350
                // minimum and a 320 preferred width gives 370.
                Dimension minSize = getMinimumSize();
                if (size.width < minSize.width || size.height < minSize.height)
                {
                        Dimension pref = getPreferredSize();
                        if (size.width < minSize.width)
                        {
                                pref.width += (minSize.width-size.width);
                        }
                        if (size.height < minSize.height)
                        {
                                pref.height += (minSize.height-size.height);
                        }
                        setSize(pref);
                }
                // A resizable value stored before showing is applied here, once the window exists.
                super.setResizable(resizable);
        }

        /**
         * setResizable - switch control over our size on and off;
         * applied once the dialog is showing.
         */
        public void setResizable(boolean resizing)
        {
                resizable = resizing;
                // Before the dialog shows, the value is only stored and windowOpened applies it.
                if (isShowing())
                {
                        super.setResizable(resizing);
                }
        }
}
