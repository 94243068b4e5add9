/*
 * Lets proxy connectors ask the user for proxy credentials and show proxy error and retry
 * messages. Every text comes from one locale bundle that all instances share. The optional parent
 * component is passed to each dialog and message box.
 */
package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.LocaleStrings;
import com.pelvaro.client.widgets.MessageBox;

import java.awt.Component;
import java.util.ResourceBundle;

public class CredentialStore
{
  /**
   * Loaded from LocaleStrings.engineStrings by the first constructor call that finds it null, then
   * reused by later instances.
   */
  private static ResourceBundle messages;
  private Component parent;

  public CredentialStore(Component p)
  {
    parent = p;
    if (messages == null)
    {
      messages = LocaleStrings.engineStrings;
    }
  }

  public CredentialStore()
  {
    if (messages == null)
    {
      messages = LocaleStrings.engineStrings;
    }
  }

  public Credentials promptCredentials(String realm, String address)
  {
    // Blocks until the dialog stops showing; returns null when the user cancels.
    return ProxyAuthDialog.prompt(parent, realm, address);
  }

  public void showGeneralError()
  {
    String message = messages.getString("PRXY_GENERAL_ERROR");
    String title = messages.getString("PRXY_GENERAL_ERROR_TITLE");

    MessageBox.showMessage(parent, title, message, 3);
  }

  public boolean showRetryPrompt()
  {
    String message = messages.getString("PRXY_RETRY_MESSAGE");
    String title = messages.getString("PRXY_GENERAL_ERROR_TITLE");

    return MessageBox.confirm(parent, title, message);
  }

  public String getHttpsAuthMessage()
  {
    String message = messages.getString("PRXY_HTTPS_AUTH_MESSAGE");
    return message;
  }

  public String getSocksAuthMessage()
  {
    String message = messages.getString("PRXY_SOCKS_AUTH_MESSAGE");
    return message;
  }
}
