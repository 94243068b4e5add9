package com.pelvaro.client.Ui.j2settings;

import java.awt.Component;
import java.lang.reflect.Method;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import com.pelvaro.client.Ui.j2settings.widgets.LabeledComponentPanel;

/**
 * Generic utility class for Settings Dialogs to perform some common widget
 * initialization and construction tasks
 */
public class DialogUtil
{

   /** Primary resource bundle, used for the mnemonics. */
   private static ResourceBundle primaryBundle;

   /** Secondary resource bundle. */
   private static ResourceBundle secondaryBundle;

   private static Method setMnemonicAtMethod;

   /**
    * Filled in lazily by the static initializer.
    */
   static Class jTabbedPaneClass;  // cache for lazy loading of JTabbedPane

   static
   {
      /* JTabbedPane.setMnemonicAt(int index, int mnemonic) is looked up
       * reflectively; it stays null when it is not available.
       */
      try {
         // A NoClassDefFoundError from loadClass is an Error, not an Exception, so this catch does
         // not handle it.
         setMnemonicAtMethod = (jTabbedPaneClass == null
                             ? (jTabbedPaneClass = loadClass("javax.swing.JTabbedPane"))
                             : jTabbedPaneClass)
                                .getMethod("setMnemonicAt", new Class[] { Integer.TYPE, Integer.TYPE });
      } catch(Exception ex) { /* Ignore it, tab mnemonics are then not set */ }
   }

   private DialogUtil() { }

   /**
    * Registers the resource bundles to be used by the class.
    *
    * @param secondary
    * @param primary
    */
   static void initBundles(ResourceBundle secondary, ResourceBundle primary)
   {
      secondaryBundle = secondary;
      primaryBundle = primary;
   }

   /**
    * Sets the correct mnemonic for a given button, obtains the mnemonic
    * from Localized Resource Bundle
    *
    * @param button AbstractButton:
    * @param key a String key, to be used in the Resource Bundle
    */
   static void setButtonMnemonic(AbstractButton button, String key)
   {
      // The mnemonic is the first character of the localized text, in upper case. An empty string
      // throws StringIndexOutOfBoundsException, and initBundles must have been called first.
      int mnemonic = (primaryBundle.getString(key)).toUpperCase().charAt(0);
      button.setMnemonic(mnemonic);
   }

   /**
    * Sets the correct mnemonic for a given label, obtains the mnemonic
    * from Localized Resource Bundle
    *
    * @param label JLabel:
    * @param key a String key, to be used in the Resource Bundle
    */
    static void setLabelMnemonic(JLabel label, String key)
   {
    int keyEvent = (int)((primaryBundle.getString(key)).toUpperCase().charAt(0));
    label.setDisplayedMnemonic(keyEvent);
   }
    static void setWidgetMnemonic(LabeledComponentPanel lcp, String key)
   {
    int keyEvent = (int)((primaryBundle.getString(key)).toUpperCase().charAt(0));
    lcp.setMnemonic((char)keyEvent);
   }
   /**
    * Sets the correct mnemonic for a given tab, obtains the mnemonic
    * from Localized Resource Bundle
    *
    * @param tabbedPane JTabbedPane:
    * @param index int for the tab to be modified
    * @param key a String key, to be used in the Resource Bundle
    */
   static void setTabMnemonic(JTabbedPane tabbedPane, int index, String key)
   {
      // When the method was not found, tab mnemonics are silently skipped.
      if (setMnemonicAtMethod != null)
      {
         try {
            setMnemonicAtMethod.invoke(tabbedPane, new Object[] {
               new Integer(index),
               new Integer(primaryBundle.getString(key).toUpperCase().charAt(0)),
            });
         } catch(Exception ex) { /* Ignore it, and do not set the tab mnemonic */ }
      }
   }

   /**
    * Creates a JOptionPane dialog whose message is shown in a read-only,
    * word-wrapping text area.
    *
    * @param parentComponent Parent component of the dialog to be created.
    * @param message The message text to be displayed
    * @param windowTitle The title of the dialog
    * @param columns Number of columns of the text area
    * @param messageType The JOptionPane message type
    * @param optionType The JOptionPane option type
    *
    * @return a newly created dialog with the modified content
    */
   private static JDialog createMessageDialog(Component parentComponent,
      String message, String windowTitle, int columns, int messageType, int optionType)
   {
      // Styled like a label and read-only, so a long message wraps at word breaks inside the
      // option pane.
      JTextArea textArea = new NonFocusableTextArea();

      JLabel defaultLabel = new JLabel("");  // Just to take the label defaults
      textArea.setFont(defaultLabel.getFont());
      textArea.setBackground(defaultLabel.getBackground());
      textArea.setEditable(false);
      textArea.setLineWrap(true);
      textArea.setWrapStyleWord(true);
      textArea.setColumns(columns);
      textArea.setText(message);

      JOptionPane pane = new JOptionPane(textArea,
                                         messageType,
                                         optionType);

      JDialog dialog = pane.createDialog(parentComponent, windowTitle);

      // The text area is sized to its preferred size before pack so that the wrapped height is
      // computed for the given column count.
      textArea.setSize(textArea.getPreferredSize());

      dialog.pack();

      return dialog;
   }

   /**
    * Shows a modal informational message dialog and returns once it is
    * dismissed.
    *
    * @param parentComponent determines the <code>Frame</code> in which the
    * dialog is displayed.
    * @param message The message text to be displayed
    * @param windowTitle The title of the dialog
    * @param columns Number of columns of the message text area
    */
   public static void showMessage(Component parentComponent,
                                  String message,
                                  String windowTitle,
                                  int columns)
   {
      // First create the customized version of the JOptionPane dialog
      JDialog dialog = createMessageDialog(parentComponent, message,
                                           windowTitle, columns,
                                           JOptionPane.INFORMATION_MESSAGE,
                                           JOptionPane.DEFAULT_OPTION);
      dialog.show();
   }

   /**
    * Shows a modal yes/no question dialog and returns once it is
    * dismissed.
    *
    * @param parentComponent determines the <code>Frame</code> in which the
    * dialog is displayed.
    * @param message The message text to be displayed
    * @param windowTitle The title of the dialog
    * @param columns Number of columns of the message text area
    *
    * @returns <code>true</code> if the user pressed the YES option button;
    * otherwise it returns <code>false</code>
    */
   public static boolean confirm(Component parentComponent,
                                 String message,
                                 String windowTitle,
                                 int columns)
   {
      // First create the customized version of the JOptionPane dialog
      JDialog dialog = createMessageDialog(parentComponent, message,
                                           windowTitle, columns,
                                           JOptionPane.QUESTION_MESSAGE,
                                           JOptionPane.YES_NO_OPTION);

      dialog.show();

      // The option pane is assumed to be the first child of the dialog's content pane, as
      // createDialog lays it out.
      Object value = ((JOptionPane) dialog.getContentPane().getComponent(0)).getValue();

      // Closing the window or any value other than YES_OPTION counts as false.
      if (value == null)
         return false;

      if (value instanceof Integer)
         return ((Integer)value).intValue() == JOptionPane.YES_OPTION;

      return false;
   }

   /**
    * Loads the specified class by delegating to the runtime lib
    * @see Class#forName
    * @param name the name of the class to be loaded
    * @return the Class object for the specified name
    *
    * @exception java.lang.NoClassDefFoundError
    *    if not found
    */
   static Class loadClass(String name)
   {
      try {
         return Class.forName(name);
      } catch(ClassNotFoundException ex) {
         // A missing class is reported as an Error rather than a checked exception.
         throw new NoClassDefFoundError(ex.getMessage());
      }
   }
}
