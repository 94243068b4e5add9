package com.pelvaro.sdk.security.socks.authentication;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * A prompt and its response, drawn as a label.
 */

public class Credential extends Component {
   private String prompt;
   private Object response;
   private byte type;
   /**
    * Index of the underlined character in prompt after the ampersand is removed, or -1 for none.
    */
   private int mnemonicIndex = -1;
   private char mnemonic = 0;
   /**
    * Shared by every credential; underlines are drawn only while this is true.
    */
   private static boolean mnemonicsEnabled = false;

   /**
    * User name that may be filled in from a remembered value.
    */
   public static final byte AUTOUSERNAME = 0;
   /**
    * Password that may be filled in from a remembered value.
    */
   public static final byte AUTOPASSWORD = 1;
   /**
    * One-time code prompt.
    */
   public static final byte ONETIMECODE = 2;
   /**
    * Destination host and port; answered automatically.
    */
   public static final byte DESTINATION = 3;
   /**
    * User name prompt.
    */
   public static final byte USERNAME = 4;
   /**
    * Password prompt; input is masked.
    */
   public static final byte PASSWORD = 5;
   /**
    * Token from the server. This and the following types are not prompted for.
    */
   public static final byte TOKENFROMSERVER = 6;
   /**
    * Token to be sent to the server.
    */
   public static final byte TOKENTOSERVER = 7;
   /**
    * Introduction carrying a relay address and its token.
    */
   public static final byte INTRODUCTION = 8;
   /**
    * Type of a credential that has not been set up.
    */
   public static final byte UNKNOWN = 9;
   /**
    * Instead of using a null object, use this one instead to signify no token.
    */
   public static final Object NOTOKEN = new Object();

   /**
    * Constructor for a credential.
    */

   public Credential() {
      prompt = null;
      response = null;
      type = UNKNOWN;
   }

   /**
    * Constructs and initializes a credential by setting the prompt and type.
    *
    * @param s the prompt that labels the credential.
    * @param t type of prompt.
    */

   public Credential(String s, byte t) {
      this();
      setup(s, t);
   }

   /**
    * Sets the prompt.
    *
    * @param s the prompt to be displayed.
    * @param t type that determines credential type;
    */

   public void setup(String s, byte t) {
      type = t;
      // The first ampersand marks the mnemonic: "&User" shows "User" with mnemonic 'U'; "Name&"
      // shows "Name" with none.
      mnemonicIndex = s.indexOf('&');
      if(mnemonicIndex < 0) {
         // No mnemonic.
         prompt = s;
      } else if(mnemonicIndex == s.length() - 1) {
         // & char at end - treat as a non-character.
         prompt = s.substring(0, mnemonicIndex);
         mnemonicIndex = -1;
      } else if(mnemonicIndex == 0) {
         // & char at beginning
         prompt = s.substring(mnemonicIndex + 1, s.length());
         // The removed ampersand shifts the text left, so mnemonicIndex now points at the mnemonic
         // character in prompt.
         mnemonic = s.charAt(mnemonicIndex + 1);
      } else {
         // Nominal.
         prompt = s.substring(0, mnemonicIndex) + s.substring(mnemonicIndex
                 + 1, s.length());
         mnemonic = s.charAt(mnemonicIndex + 1);
      }
   }

   /**
    * Gets the prompt for this credential.
    *
    * @return the String with the prompt.
    */

   public String getPrompt() {
      return prompt;
   }

   /**
    * Learns what the type of the credential is. Informational only.
    *
    * @return the type.
    */

   public byte getType() {
      return type;
   }

   /**
    * Gets the mnemonic for this credential - if any.
    *
    * @return the mnemonic. If none, then the zero character code is returned.
    */

   public char getMnemonic() {
      return mnemonic;
   }

   /**
    * Allows for the setting of the response in the credential by the
    * user. Normally this would be a char array, for example, username/password.
    * However if the type is TOKENTOSERVER, TOKENFROMSERVER, or INTRODUCTION
    * then it will be a byte array or NOTOKEN.
    *
    * @param c the response;
    */

   public void setResponse(Object c) {
      response = c;
   }

   /**
    * Gets the response.
    */


   public Object getResponse() {
      return response;
   }

   public Dimension getPreferredSize() {
      FontMetrics f = getFontMetrics(getFont());
      // With no prompt, the width defaults to one line height.
      int minWidth = f.getMaxAscent() + f.getMaxDescent();
      if(prompt != null) {
         minWidth = f.stringWidth(prompt);
      }
      return new Dimension(minWidth, f.getMaxAscent() + f.getMaxDescent());
   }

   public Dimension preferredSize() {
      return getPreferredSize();
   }

   public Dimension getMinimumSize() {
      return getPreferredSize();
   }

   public Dimension minimumSize() {
      return getPreferredSize();
   }

   public void paint(Graphics g) {
      if(null == prompt) {
         return;
      }
      FontMetrics f = getFontMetrics(getFont());
      int h = f.getMaxAscent() + f.getMaxDescent();
      int maxPre = f.getMaxDescent();
      int offset = 0;
      // Text baseline sits one descent above the bottom edge.
      int y = getBounds().height - maxPre;

      g.drawString(prompt, offset, y);
      if(mnemonicIndex >= 0 && mnemonicsEnabled) {
         int x1 = (mnemonicIndex == 0) ? 0 : f.stringWidth(prompt
                 .substring(0,mnemonicIndex));
         // Underline spans from the start to the end of the mnemonic character, half a descent
         // below the baseline.
         int x2 = f.stringWidth(prompt.substring(0, mnemonicIndex + 1));
         g.drawLine(offset + x1,y + maxPre / 2,offset + x2,y + maxPre / 2);
      }
   }

   public static void setMnemonicsEnabled(boolean t) {
      mnemonicsEnabled = t;
   }

}
