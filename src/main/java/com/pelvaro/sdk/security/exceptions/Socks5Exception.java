package com.pelvaro.sdk.security.exceptions;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Exception for SOCKS5 proxy failures, with a message localized through the SslErrorMessages
 * bundle. getError returns the code passed to the constructor, and an optional wrapped cause is
 * printed after its own stack trace.
 */
public class Socks5Exception extends IOException{

    /**
     * This is the same bundle SslException uses, so SOCKS5 message keys live next to the SSL ones.
     */
    protected static final String resourceBundleName = "com.pelvaro.sdk.security.exceptions.SslErrorMessages";
    private static final String causedByPrefix = "Caused by: ";
    /**
     * This is kept apart from Throwable's own cause, so only this class's printStackTrace
     * overrides print it, after a "Caused by: " prefix.
     */
    private Throwable wrappedException = null;

    public void setWrappedException(Throwable cause) {
        wrappedException = cause;
    }
    /**
     * Get a code indicating which error message is to be used for this
     * exception. The error messages are fetched from the resource bundle
     * {@link SslException#resourceBundleName} resource bundle.
     * @return a {@link String} containing the error code.
     */
    public String getErrorMessageCode() {
        // Every subclass that wants its own message text overrides this. The key must exist in the
        // bundle, or getLocalizedMessage falls back to the internal.noLocalisedMessage text.
        return "socks5Exception.failed";
    }

    /**
     * Get a list of parameters to be inserted into the error message.
     * Used by the {@link MessageFormat} class to fill in the gaps in the
     * parameterised error message.
     * @return an {@link Object}[] containing the parameters to insert.
     */
    public Object[] getErrorMessageInserts() {
        // With no wrapped cause, the numeric error code is the only insert. With a cause, its
        // message replaces the code. Unlike SslException, this passes a null message through
        // unchanged, and MessageFormat renders it as "null".
        if (wrappedException == null) return  new Object[] { new Integer(errorCode) };
        return new Object[] {wrappedException.getLocalizedMessage()};
    }

    /**
     * This has two levels of fallback. A missing key falls back to the noLocalisedMessage entry,
     * formatted with the key. A missing bundle falls back to a fixed English string. It never
     * returns null unless the bundle entry itself is null.
     */
    public String getLocalizedMessage(Locale locale) {
        String message;
        try {
            ResourceBundle resourceBundle = ResourceBundle.getBundle(resourceBundleName, locale);
            try {
                message = resourceBundle.getString(getErrorMessageCode());
                message = MessageFormat.format(message, getErrorMessageInserts());
            } catch (MissingResourceException e) {
                // If this key is also missing, the MissingResourceException reaches the outer
                // catch, which produces the hard-coded message.
                message = resourceBundle.getString("internal.noLocalisedMessage");
                message = MessageFormat.format(message, getErrorMessageCode());
            }
        } catch (MissingResourceException e) {
            message = "Could not load localized error message for \"" + getErrorMessageCode() + "\"";
        }
        return message;
    }

    /** Convert this exception into a String
      @return String an textual description of this exception
      */
    public String toString() {
        // toString returns only the localized message, without the class name that
        // Throwable.toString would normally prepend.
        return getLocalizedMessage();
    }

    /**
     * Get a localized error message represented by this exception
     * @see Exception#getLocalizedMessage
     * The error messages are fetched from the {@link SslException#resourceBundleName}
     * resource bundle.
     * @return String localized text message describing this exception
     */
    public String getLocalizedMessage() {
        return getLocalizedMessage(Locale.getDefault());
    }

    /** getMessage is overridden to return the value of
      {@link SslException#getLocalizedMessage}.
      @return String a textual description of this exception
      */
    public String getMessage() {
        // getMessage and toString both go through the resource bundle on every call, so the text
        // follows the current default locale.
        return getLocalizedMessage();
    }

    /**
     * Print a complete stack trace for this exception and any wrapped exception
     * cause to System.err.
     * @see Exception#printStackTrace
     * @see Throwable#printStackTrace
     */
    public void printStackTrace() {
        // Throwable's own cause chain is not used here. Without the second trace, the wrapped
        // exception would never appear in the output.
        super.printStackTrace();
        if (wrappedException != null) {
            System.err.print (causedByPrefix);
            wrappedException.printStackTrace();
        }
    }

    /**
     * Print a complete stack trace for this exception and any wrapped exception
     * cause to a {@link PrintStream}.
     * @see Exception#printStackTrace
     * @see Throwable#printStackTrace
     * @param s the {@link PrintStream} to print the stack trace to.
     */

    public void printStackTrace(PrintStream s) {
        super.printStackTrace(s);
        if (wrappedException != null) {
            s.print (causedByPrefix);
            wrappedException.printStackTrace(s);
        }
    }

    /**
     * Print a complete stack trace for this exception and any wrapped exception
     * cause to a {@link PrintWriter}.
     * @see Exception#printStackTrace
     * @see Throwable#printStackTrace
     * @param w the {@link PrintWriter} to print the stack trace to.
     */
    public void printStackTrace(PrintWriter w) {
        super.printStackTrace(w);
        if (wrappedException != null) {
            w.print (causedByPrefix);
            wrappedException.printStackTrace(w);
        }
    }

    /**
     * Convenience function to get the error code for this exception. Always
     * one of the static error codes from this class.
     * @return the error code
     */
    public int getError() {
        return errorCode;
    }

    // Socks5 Error Codes
    public static final int UNKNOWN_ERROR = 0;
    public static final int GENERAL_SERVER_FAILURE = 1;
    public static final int RULESET_PROHIBITS = 2;
    public static final int NETWORK_UNREACHABLE = 3;
    public static final int HOST_UNREACHABLE = 4;
    public static final int CONNECTION_REFUSED = 5;
    public static final int TTL_EXPIRED = 6;
    public static final int UNSUPPORTED_COMMAND = 7;
    public static final int UNSUPPORTED_ADDRESS_TYPE = 8;

    public static final int BAD_SOCKET_SUPPLIED = 9;
    public static final int PROXY_UNABLE_TO_COMPLY = 10;
    public static final int PREMATURE_EOF = 11;

    /**
     * This code is read back by getError and used as the default message insert. The constants
     * above are its intended values, but the constructor accepts any int.
     */
    private int errorCode;

    public Socks5Exception(int error) {
        this.errorCode = error;
    }
}
