/*
 * Shows the proxy-related dialogs and messages, reading texts from the engine strings bundle,
 * which the first constructed instance stores in a static field shared by all instances. Prompts
 * go through ProxyAuthDialog and messages through Dialogs, both parented on the given component,
 * which stays null with the no-argument constructor.
 */
package com.pelvaro.client.io.net.ip;

import java.awt.Component;
import java.util.ResourceBundle;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.widgets.Dialogs;

public class ProxyDialogs
{

    private static ResourceBundle bundle;
    private Component parent;

    public ProxyDialogs(Component component)
    {
        parent = component;
        if(bundle == null)
            bundle = LocaleManager.engineStrings;
    }

    public ProxyDialogs()
    {
        if(bundle == null)
            bundle = LocaleManager.engineStrings;
    }

    /**
     * Returns null when the user cancels.
     */
    public NameValuePair promptCredentials(String realm, String address)
    {
        // Blocks until the user closes the dialog.
        ProxyCredentials credentials = ProxyAuthDialog.prompt(parent, realm, address);
        return credentials.isCancelled() ? null
            : new NameValuePair(credentials.getUsername(), credentials.getPassword());
    }

    public void showGeneralError()
    {
        String message = bundle.getString("PRXY_GENERAL_ERROR");
        String title = bundle.getString("PRXY_GENERAL_ERROR_TITLE");
        // Type 3 is passed through to Dialogs unchanged.
        Dialogs.showDialog(parent, title, message, 3);
    }

    public boolean confirmRetry()
    {
        String message = bundle.getString("PRXY_RETRY_MESSAGE");
        String title = bundle.getString("PRXY_GENERAL_ERROR_TITLE");
        // Returns whatever Dialogs.showCancelDialog reports for the user's choice.
        return Dialogs.showCancelDialog(parent, title, message);
    }

    public String getHttpsAuthMessage()
    {
        return bundle.getString("PRXY_HTTPS_AUTH_MESSAGE");
    }

    public String getSocksAuthMessage()
    {
        return bundle.getString("PRXY_SOCKS_AUTH_MESSAGE");
    }

}
