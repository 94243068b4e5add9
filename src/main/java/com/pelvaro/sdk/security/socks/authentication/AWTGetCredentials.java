package com.pelvaro.sdk.security.socks.authentication;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * AWT GUI to get username and password from the user.
 */

public class AWTGetCredentials extends GetCredentials {
   private static ResourceBundle bundle = null;
   private static String okLabel = "OK";
   private static String cancelLabel = "Cancel";
   private static String dialogTitle = "Enter_Credentials";


   private Dialog dialog = null;
   private Button okButton = null;
   private Button cancelButton = null;
   private Container buttonPanel = new ConcreteContainer();
   private Label leftLabel = new Label("");
   private Label rightLabel = new Label("");
   private Label extraLabel = new Label("");
   private int result = -1;
   private Credential[] credentials;

   private TextField[] fields = null;
   private int passwordIndex = -1;
   private int usernameIndex = -1;


   /**
    * Provides an implementation for the GetCredentials abstract class using
    * AWT.
    *
    * @param f the parent frame.
    */

   public AWTGetCredentials(Frame f) {
      // A missing resource makes the stream null; the bundle then stays at its previous value,
      // which is null only if no earlier construction loaded it.
      InputStream stream;
      try {
         stream
                 = getClass().getResourceAsStream(
                 "/com/pelvaro/sdk/security/socks/authentication/Res.properties");
         bundle = new PropertyResourceBundle(stream);
      } catch (IOException e) {
         e.printStackTrace();
      }
      // The bundle is keyed by the default labels; the keys are named here, as the fields hold
      // the translations once an instance has looked them up.
      if(null != bundle) {
         okLabel = bundle.getString("OK");
         cancelLabel = bundle.getString("Cancel");
         dialogTitle = bundle.getString("Enter_Credentials");
      } else {
         dialogTitle = "Enter Credentials";
      }
      okButton = new Button(okLabel);
      cancelButton = new Button(cancelLabel);
      // The dialog is modal, so show() in getCredentials blocks until submit or cancel hides it.
      dialog = new WindowEventHandlingDialog(f, dialogTitle, true);
      okButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            submit();
         }
      });
      cancelButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            cancel();
         }
      });
      dialog.addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent event) {
            cancel();
         }
      });
   }

   /**
    * Cancel reports 0, which the caller treats as a failure to obtain credentials.
    */
   void cancel() {
      dialog.setVisible(false);
      result = 0;
   }

   /**
    * Walks the credentials in the same order getCredentials built the text fields, so count
    * indexes fields only for prompted entries.
    */
   void submit() {
      // Result counts every credential that ends up with a response; equal to the array length
      // means all were answered.
      result = 0;
      if(null != credentials) {
         int count = 0;
         for(int i = 0; i < credentials.length; i++) {
            if(credentials[i].getResponse() != null) {
               result++;
            } else if(Credential.TOKENFROMSERVER <= credentials[i].getType()) {
               result++;
            } else {
               String t = fields[count].getText();
               count++;
               if(passwordIndex == i) {
                  // Remember the new password, encoded
                  GetCredentials.password = NFuseEncode(t.getBytes());
               } else if(usernameIndex == i) {
                  // Remember the user name
                  GetCredentials.username = t;
               }
               credentials[i].setResponse(t.toCharArray());
               result++;
            }
         }
      }
      // Clearing the array makes a second Enter or OK press count nothing.
      credentials = null;
      dialog.setVisible(false);
   }

   /**
    * Gets the username and password.
    *
    * @param introduction Message to be used when prompting for
    * correct credentials.
    * @param cs The credentials that are to be retrieved/updated. null if the
    * under lying proto-cols have already collected the information - thus
    * resulting in a message prompt to be displayed.
    * @return If positive, then the number of creds in the array.  This is the
    * number of responses that this provider has insured have been inserted into
    * the array.<br>
    * If zero or negative then this is notifying the provider that
    * process should halt. Notably it means that the provider couldn't
    * retrieve the correct credentials. The int value signifies whether
    * or not to abort the handshake.<br>
    * <ul>
    * <li>If 0 then return with an indication of failure</li>
    * <li>If -1 then the process should logically cancel.</li>
    * </ul>
    */

   public int getCredentials(String introduction, Credential[] cs) {
      // Auto-fill indexes are reset on every call because they refer to positions in this
      // particular array.
      credentials = cs;
      usernameIndex = -1;
      passwordIndex = -1;
      Credential.setMnemonicsEnabled(false);

      // The same dialog and button panel are reused across calls, so earlier content must be
      // removed first.
      dialog.removeAll();
      buttonPanel.removeAll();

      // A message with no credentials shows an OK-only box; result is returned unchanged from
      // whatever the last submit or cancel left.
      if(introduction != null && cs == null) {
         // Simple message dialog box.
         credentials = null;
         dialog.setLayout(new BorderLayout());
         dialog.add(new Label(introduction, Label.CENTER), BorderLayout.CENTER);
         dialog.add(buttonPanel, BorderLayout.SOUTH);
         buttonPanel.setLayout(new FlowLayout());
         buttonPanel.add(leftLabel);
         buttonPanel.add(okButton);
         buttonPanel.add(rightLabel);
         dialog.pack();
         centerDialog();
         dialog.show();
         return result;
      }

      if(null == cs) {
         // null introduction and null credentials.
         // Let it quietly be ignored.
         return 0;
      }

      // OK - look at the credentials to see if we will really need
      // prompting.

      int quantity = 0;
      int numLeft = 0;

      // One pass counts answered entries, records the first auto-fill username and password
      // positions, and counts other entries still needing input.
      for(int i = 0; cs != null && i < cs.length; i++) {
         if(cs[i].getResponse() != null || Credential.TOKENFROMSERVER <= cs[i]
                 .getType()) {
            quantity++;
         }
         // Find the auto-fill user name and password entries
         if(cs[i].getType() == Credential.AUTOPASSWORD && passwordIndex < 0) {
            passwordIndex = i;
         } else if(cs[i].getType() == Credential.AUTOUSERNAME && usernameIndex
                 < 0) {
            usernameIndex = i;
         } else if(cs[i].getResponse() == null && cs[i].getType()
                 < Credential.TOKENFROMSERVER) {
            numLeft++;
         }
      }

      // Nothing is missing, so no dialog is shown.
      if(quantity == cs.length) {
         // We're all set.
         return (quantity);
      }
      boolean rebuild = false;
      // With only auto-fill entries left, the remembered values can answer silently unless one of
      // them is empty.
      if(0 == numLeft) {
         if(usernameIndex >= 0 && (username == null || username.length() == 0)) {
            rebuild = true;
         }
         if(passwordIndex >= 0 && (password == null || password.length()
                 == 0)) {
            rebuild = true;
         }
      } else {
         rebuild = true;
      }

      if(!rebuild) {
         // See if we can do this. Put in user name and password
         if(usernameIndex >= 0) {
            // Reached only when every remaining entry is auto-fill and its remembered value is
            // non-empty.
            cs[usernameIndex].setResponse(username.toCharArray());
         }
         if(passwordIndex >= 0) {
            // The remembered password is stored encoded and must be decoded before use.
            byte[] bytes = NFuseDecode(password);
            String str = new String(bytes);
            cs[passwordIndex].setResponse(str.toCharArray());
         }
         return cs.length;
      }

      // Setup our GUI.

      dialog.setLayout(new BorderLayout());
      if(introduction != null) {
         dialog.add(new Label(introduction, Label.CENTER), BorderLayout.NORTH);
      }
      dialog.add(buttonPanel, BorderLayout.SOUTH);
      buttonPanel.setLayout(new FlowLayout());
      buttonPanel.add(leftLabel);
      buttonPanel.add(okButton);
      buttonPanel.add(rightLabel);
      buttonPanel.add(cancelButton);
      buttonPanel.add(extraLabel);

      // Container for each prompt/text-field pair.
      Container ctr = new ConcreteContainer();

      dialog.add(ctr, BorderLayout.CENTER);
      ctr.setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.anchor = GridBagConstraints.WEST;
      c.weightx = 1.0;
      c.weighty = 1.0;
      c.insets = new Insets(5, 5, 5, 5);
      // One field per unanswered prompt-type credential; submit relies on this size and order.
      fields = new TextField[cs.length - quantity];
      int count = 0;

      for(int i = 0; i < cs.length; i++) {
         if(cs[i].getResponse() == null && Credential.TOKENFROMSERVER
                 > cs[i].getType()) {
            // Plain USERNAME and PASSWORD prompts take the remembered-value role only when no
            // auto-fill entry claimed it.
            if(passwordIndex < 0 && cs[i].getType() == Credential.PASSWORD) {
               passwordIndex = i;
            } else if(usernameIndex < 0 && cs[i].getType()
                    == Credential.USERNAME) {
               usernameIndex = i;
            }
            TextField t = new TextField(16);
            fields[count] = t;
            count++;
            if(cs[i].getType() == Credential.PASSWORD
                    || cs[i].getType() == Credential.AUTOPASSWORD) {
               t.setEchoChar('*');
            }
            // Are we doing the default password?
            if(passwordIndex == i && password != null
                    && password.length() > 0) {
               // Decode the password
               byte[] bytes = NFuseDecode(password);
               t.setText(new String(bytes));
            }
            // Default user
            if(usernameIndex == i && username != null && username.length()
                    > 0) {
               t.setText(username);
            }
            // Pressing Enter in any field submits the whole form.
            t.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent event) {
                  submit();
               }
            });
            c.gridwidth = 1;
            c.gridx = 0;
            c.fill = GridBagConstraints.NONE;
            // The Credential component itself is the prompt label in column 0; its field spans
            // columns 1 and 2.
            ctr.add(cs[i], c);
            c.gridwidth = 2;
            c.gridx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            ctr.add(t, c);
            c.gridy++;
         }
      }

      dialog.pack();
      centerDialog();
      dialog.show();

      // Result is set by submit or cancel while the modal dialog was shown.
      return result;
   }

   private void centerDialog() {
      if(null == dialog) {
         return;
      }
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension labelSize = dialog.getSize();
      // Clamping keeps the computed position from going negative when the dialog is larger than
      // the screen.
      if(labelSize.height > screenSize.height) {
         labelSize.height = screenSize.height;
      }
      if(labelSize.width > screenSize.width) {
         labelSize.width = screenSize.width;
      }
      dialog.setLocation((screenSize.width - labelSize.width) / 2,
              (screenSize.height - labelSize.height) / 2);
   }

   /**
    * Plain lightweight container used for the panels of the dialog.
    */
   public class ConcreteContainer extends Container {
   }

   /**
    * Dialog that has window events enabled.
    */
   public class WindowEventHandlingDialog extends Dialog {
      public WindowEventHandlingDialog(Frame frame, String title, boolean modal) {
         super(frame, title, modal);
         // Enables window events so the windowClosing listener can run cancel.
         enableEvents(AWTEvent.WINDOW_EVENT_MASK);
      }
   }
}
