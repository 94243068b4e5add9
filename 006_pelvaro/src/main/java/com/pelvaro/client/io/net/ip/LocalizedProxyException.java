/*
 * Exception for proxy failures that builds its localized message from the engine string bundle.
 * The message is the text of the base key, optionally preceded by the text of a second "prefix"
 * key, and then filled in with the stored arguments.
 */
package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.ClientResources;
import com.pelvaro.client.util.AuthenticationException;
import com.pelvaro.client.util.BaseException;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Generic proxy exception. Contains an additional message key "prefix" which prefixes the main
 * English for localization support.
 */

public class LocalizedProxyException extends BaseException implements AuthenticationException
{
    /**
     * Bundle key whose text goes before the main message. It is null in the constructors that take
     * no messageKey, and then no prefix is added.
     */
    String messageKey;

    public LocalizedProxyException( String englishMsg, Throwable cause, String messageKey )
    {
        super( englishMsg, cause, null);
        this.messageKey = messageKey;
    }

    public LocalizedProxyException( String englishMsg, Throwable cause, String messageKey, Object[] args )
    {
        super( englishMsg, cause, args);
        this.messageKey = messageKey;
    }

    public LocalizedProxyException( String englishMsg, String messageKey )
    {
        super( englishMsg, null, null);
        this.messageKey = messageKey;
    }

    public LocalizedProxyException( String englishMsg, String messageKey, Object[] args )
    {
        super( englishMsg, null, args);
        this.messageKey = messageKey;
    }

    public LocalizedProxyException( String englishMsg, Throwable cause, Object[] args )
    {
        super( englishMsg, cause, args);
        messageKey = null;
    }

    public LocalizedProxyException( String englishMsg, Object[] args )
    {
        super( englishMsg, null, args);
        messageKey = null;
    }


    /**
     * Return exception message, prefixed with the localized text of the message key.
     */
    public String getLocalizedMessage()
    {
        // ResourceBundle.getString throws MissingResourceException for an absent key, so both the
        // prefix key and the base key must exist in this bundle.
        ResourceBundle bundle = ClientResources.engineStrings;
        String prefix = null;
        if (messageKey != null) {
            prefix = bundle.getString(messageKey);
        }

        String msg = bundle.getString(super.getKey());
        if (prefix != null) {
            // The prefix is joined before formatting, so placeholders in either part are filled
            // from the same arguments. For example, prefix "Proxy failed", text "Host {0}" and
            // args {"p1"} give "Proxy failed\n\nHost p1".
            msg = prefix + "\n\n" + msg;
        }

        Object[] args = getArguments();
        if (args != null) {
            // Formatting only happens when arguments were supplied; otherwise placeholders such as
            // {0} stay literal.
            msg = MessageFormat.format(msg, args);
        }

        return msg;

    }
}
