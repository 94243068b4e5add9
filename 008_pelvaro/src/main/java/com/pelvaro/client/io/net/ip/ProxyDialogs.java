package com.pelvaro.client.io.net.ip;

import java.awt.Component;
import java.util.ResourceBundle;
import com.pelvaro.client.widgets.MessageDialogs;

public class ProxyDialogs
{

    private static ResourceBundle bundle;
    private Component parent;

    public ProxyDialogs(Component component)
    {
        parent = component;
        // The bundle is shared by all instances and looked up once, at first construction.
        if(bundle == null)
            bundle = com.pelvaro.client.LocaleStrings.engineStrings;
    }

    /**
     * Without a parent component, dialogs are shown without an owner.
     */
    public ProxyDialogs()
    {
        if(bundle == null)
            bundle = com.pelvaro.client.LocaleStrings.engineStrings;
    }

    public ProxyCredentials promptCredentials(String s, String s1)
    {
        return ProxyAuthDialog.prompt(parent, s, s1);
    }

    public void showGeneralError()
    {
        String s = bundle.getString("PRXY_GENERAL_ERROR");
        String s1 = bundle.getString("PRXY_GENERAL_ERROR_TITLE");
        // Type 3 is passed through to MessageDialogs unchanged.
        MessageDialogs.showDialog(parent, s1, s, 3);
    }

    public boolean showRetryPrompt()
    {
        String s = bundle.getString("PRXY_RETRY_MESSAGE");
        String s1 = bundle.getString("PRXY_GENERAL_ERROR_TITLE");
        return MessageDialogs.confirmCancel(parent, s1, s);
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
