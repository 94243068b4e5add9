package com.pelvaro.sdk.security.exceptions;

import com.zalmerix.tls.ProtocolVersion;
import com.zalmerix.tls.TlsConnection;
import com.pelvaro.sdk.security.ssl.SslProtocolVersion;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Base class of the SSL exceptions.
 * <p>The exceptions all implement the <i>getError</i> method, which 
 * returns one of the error codes listed below. Extra information about
 * the exception can be obtained by looking at the actual object that
 * was created, notably the {@link SslAlertException},
 * {@link SslCertificateException}, {@link SslCertificateLoaderException},
 * {@link SslCommonNameException},{@link SslCertificateVerifyException},
 * {@link SslNetworkException}, and
 * {@link SslProtocolException} exceptions.
 * <p>The localised error message for this <i>SslException</i> is retrieved from
 * the {@link #resourceBundleName} resource bundle.
 * @see SslAlertException
 * @see SslCertificateException
 * @see SslCertificateLoaderException
 * @see SslCommonNameException
 * @see SslCertificateVerifyException
 * @see SslNetworkException
 * @see SslProtocolException
 */
public class SslException extends IOException {
    protected static final String resourceBundleName = "com.pelvaro.sdk.security.exceptions.SslErrorMessages";
    private static final String causedByPrefix = "Caused by: ";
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
        return "internal.unknownError";
    }

    /**
     * Get a list of parameters to be inserted into the error message.
     * Used by the {@link MessageFormat} class to fill in the gaps in the
     * parameterised error message.
     * @return an {@link Object}[] containing the parameters to insert.
     */
    public Object[] getErrorMessageInserts() {
       if (wrappedException == null) {
           // The error code is used only when there is no cause. With a cause, its message takes
           // slot {0}.
           return new Object[] { new Integer(errorCode)};
       } else {
           String msg = wrappedException.getLocalizedMessage();
           // This falls back to toString when the cause has no message, so the insert is never
           // null.
           return new Object[] {msg != null ? msg : wrappedException.toString()};
       }
    }

    public String getLocalizedMessage(Locale locale) {
        String message;
        try {
            // The bundle is looked up on every call, using the locale given. ResourceBundle caches
            // bundles itself.
            ResourceBundle resourceBundle = ResourceBundle.getBundle(resourceBundleName, locale);
            try {
                message = resourceBundle.getString(getErrorMessageCode());
                message = MessageFormat.format(message, getErrorMessageInserts());
            } catch (MissingResourceException e) {
                // If this key is also missing, control passes to the outer catch.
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
        // This is used by string concatenation and logging, so the output shows the localized
        // message rather than the class name.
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
        return getLocalizedMessage();
    }

    /**
     * Print a complete stack trace for this exception and any wrapped exception
     * cause to System.err.
     * @see Exception#printStackTrace
     * @see Throwable#printStackTrace
     */
    public void printStackTrace() {
        // Throwable's cause field is not set, so the cause is printed here by hand. Removing this
        // would lose the wrapped trace.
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

    /**
     * These codes are returned by getError. Subclasses choose one in their constructors, and the
     * message key is picked separately by getErrorMessageCode.
     */
    public static final int UNKNOWN_ERROR = 0;
    public static final int KEYSTORE_ERROR = 1;
    public static final int NETWORK_ERROR = 2;
    public static final int SSL_ERROR = 3;
    public static final int LOCAL_CERTIFICATE_ERROR = 4;
    public static final int REMOTE_CERTIFICATE_ERROR = 5;
    public static final int CERTIFICATE_DATE_ERROR = 6;
    public static final int CERTIFICATE_ENCODING_ERROR = 7;
    public static final int PROTOCOL_ERROR = 8;
    public static final int HANDSHAKE_ERROR = 9;
    public static final int KEY_ERROR = 10;
    public static final int UNVERIFIED_PEER = 11;
    public static final int COMMON_NAME_UNVERIFIED = 12;
    public static final int BAD_SOCKET_SUPPLIED = 13;
    public static final int UNABLE_TO_CREATE_RNG = 14;
    public static final int CLOSE_NOTIFY = 15;
    public static final int CORRUPT_PACKET = 16;

    private int errorCode;

    public SslException(int error) {
        this.errorCode = error;
    }
    
    /**
     * Maps a library IOException to an SslException. Existing SslExceptions are returned as they
     * are. Every other result has the original exception wrapped for printing, except the
     * cipher-suite case.
     */
    public static SslException convert(IOException cause) throws IOException {
        if (cause instanceof SslException)
            return (SslException) cause;
        
        if (cause instanceof com.zalmerix.certificate.CertificateValidationException) {
            com.zalmerix.certificate.CertificateValidationException invalid =
                (com.zalmerix.certificate.CertificateValidationException) cause;
            switch (invalid.getErrorCode()) {
            case 2:
                SslCertificateExpiredException expired = new SslCertificateExpiredException(invalid.getValidFrom(), invalid.getValidUntil());
                expired.setCertificateName(invalid.getCertificate());
                return expired;
            case 16:
                return new SslCertificateNotTrustedException(invalid.getIssuer());
            case 32:
                return new SslCommonNameException(invalid.getReceivedCN(), invalid.getExpectedCN());
            }
        }

        SslException exc = null;

        // Convert the known exception types one by one:
        do {
            // A cipher suite mismatch is reported as a protocol version exception.
            if (exc == null) {
                if (cause instanceof com.zalmerix.c.e.alert.CipherSuiteMismatchException) {
                    com.zalmerix.c.e.alert.CipherSuiteMismatchException mismatchException = 
                        (com.zalmerix.c.e.alert.CipherSuiteMismatchException) cause;
                    // These start empty, so when no protocol was offered the supported list has
                    // length 0.
                    SslProtocolVersion supported[] = new SslProtocolVersion[0];
                    SslProtocolVersion unsupported[] = new SslProtocolVersion[0];
                    // The offered protocol version may be null.
                    ProtocolVersion offeredProtocol = mismatchException.getOffered();
                    if (offeredProtocol != null) {
                        supported = new SslProtocolVersion[1];
                        // The slot stays null when the offered version is none of SSL2, SSL3 or
                        // TLS1.
                        if (offeredProtocol.getMajorVersion() == 2) supported[0] = SslProtocolVersion.SSLV20;
                        if (offeredProtocol.equals(new ProtocolVersion("SSL3"))) supported[0] = SslProtocolVersion.SSLV30;
                        if (offeredProtocol.equals(new ProtocolVersion("TLS1"))) supported[0] = SslProtocolVersion.TLSV10;
                    }

                    ProtocolVersion selectedProtocol = mismatchException.getSelected();
                    unsupported = new SslProtocolVersion[1];
                    // getSelected is dereferenced without a null check, so a null selected version
                    // throws a NullPointerException.
                    if (selectedProtocol.equals(new ProtocolVersion("SSL3"))) {
                        unsupported[0] = SslProtocolVersion.SSLV30;
                    }
                    if (selectedProtocol.equals(new ProtocolVersion("TLS1"))) {
                        unsupported[0] = SslProtocolVersion.TLSV10;
                    }
                    // If we selected both, we should return both.
                    if ((selectedProtocol.equals(new ProtocolVersion("SSL3"))&&selectedProtocol.getAnyVersionCompatible()) ||
                            (selectedProtocol.equals(new ProtocolVersion("TLS1")) && selectedProtocol.getFallbackAllowed())) {
                        unsupported = new SslProtocolVersion[2];
                        unsupported[0] = SslProtocolVersion.SSLV30;
                        unsupported[1] = SslProtocolVersion.TLSV10;
                    }

                    exc  = new SslProtocolVersionException(supported, unsupported);
                }
            }
            // Alert exceptions can be cipher suite exceptions or protocol alerts.
            if (exc == null) {
                if (cause instanceof com.zalmerix.c.e.alert.AlertException) {
                    com.zalmerix.c.e.alert.AlertException alertException =
                        (com.zalmerix.c.e.alert.AlertException) cause;
                    com.zalmerix.c.events.AlertEvent alert = alertException.getAlert();
                    // Alert 40 is reported as a cipher suite exception, without
                    // the wrapped cause.
                    if (alert.getCode() == 40 &&
                        alertException.isFatal() &&
                        alertException.isRecoverable())
                    {
                        return new SslCipherSuiteException(((TlsConnection) alert.getConnection()).getSuiteNames());
                    } else {
                        // We use the alert data as it arrives from the remote
                        // machine.
		        exc = new SslAlertException(
                                alertException.isFatal(),
                                alert.getCode(),
                                alert.toString(),
                                alert.isFatal());
                    }
                }
            }
            if (exc == null) {
                // Unrecognised IOExceptions become UNKNOWN_ERROR. The message then shows the
                // wrapped cause's text.
                exc = new SslException(SslException.UNKNOWN_ERROR);
            }
        } while (false);

        // This runs for every conversion except the early returns. It makes the original exception
        // appear in the message inserts and the stack traces.
        exc.setWrappedException(cause);
        return exc;
    }
}
