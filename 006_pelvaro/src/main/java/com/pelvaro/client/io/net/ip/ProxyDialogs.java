/*
 * Front end for proxy prompts and messages: it shows the credential prompt through
 * ProxyAuthDialog, error and retry boxes through Dialogs, and returns localized authentication
 * strings. All of these use the parent component given at construction.
 */
package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.ClientResources;
import com.pelvaro.client.widgets.Dialogs;

import java.awt.Component;
import java.util.ResourceBundle;

/**
 * Class to manage display of various messages and prompts for proxy authentication and errors.
 */

public class ProxyDialogs
{
    private Component parent;
    /**
     * Shared by all instances and loaded once, by whichever constructor runs first.
     */
    private static ResourceBundle bundle;

    public ProxyDialogs(Component c )
    {
        parent = c;
        if (bundle == null) {
            bundle   = ClientResources.engineStrings;
        }
    }


    /**
     * Leaves parent null, so dialogs are opened without a parent component.
     */
    public ProxyDialogs()
    {
        if (bundle == null) {
            bundle   = ClientResources.engineStrings;
        }
    }


    public ProxyCredentials promptCredentials(String realm, String host)
    {
        return ProxyAuthDialog.prompt(parent, realm, host);
    }

    public void showError()
    {
        String msg = bundle.getString("PRXY_GENERAL_ERROR");
        String title = bundle.getString("PRXY_GENERAL_ERROR_TITLE");
        Dialogs.showMessage(parent, title, msg, 3);
    }

    public boolean askRetry()
    {
        String msg = bundle.getString("PRXY_RETRY_MESSAGE");
        String title = bundle.getString("PRXY_GENERAL_ERROR_TITLE");
        // Returns the user's answer to the confirmation box.
        return Dialogs.showConfirm(parent, title, msg);
    }
    
    public String getHttpsAuthMessage()
    {
    	return bundle.getString("PRXY_HTTPS_AUTH_MESSAGE");
    }
    
    public String getSocksAuthMessage ()
    {
    return bundle.getString("PRXY_SOCKS_AUTH_MESSAGE");
    }

}
