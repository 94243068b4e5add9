package com.pelvaro.client.widgets;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.sdk.security.exceptions.Socks5Exception;
import com.pelvaro.sdk.security.exceptions.SslException;

import java.util.Locale;
import java.util.ResourceBundle;

class LocalizedMessages {

    /**
     * Retrieve a localized message string from the given Exception.
     * @param e Socks5Exception or SslException
     * @param bundle Bundle of localized Strings (not used).
     * @return String descrbing the exception in the current user's locale language.
     * @throws IllegalArgumentException for any other exception type.
     */
    public static String getMessage(Exception e, ResourceBundle bundle) {
        // The bundle argument is ignored. The locale comes from LocaleManager instead.
        String message = null;

        // determine the preferred locale
        Locale locale = LocaleManager.getLocale();

        // Only these two exception types carry a locale-aware message. Any other type throws
        // IllegalArgumentException and never returns null.
        if (e instanceof Socks5Exception) {
            message = ((Socks5Exception)e).getLocalizedMessage(locale);
        } else if (e  instanceof SslException) {
            message = ((SslException)e).getLocalizedMessage(locale);
        } else {
            throw new IllegalArgumentException("Unhandled Exception");
        }

        return message;
    }

}
