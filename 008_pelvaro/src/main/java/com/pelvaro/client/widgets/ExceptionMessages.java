/*
 * Turns a SOCKS5 or SSL exception into display text by choosing a resource bundle key from the
 * exception type or error code, then filling the template's placeholders with MessageFormat. Any
 * other exception type is rejected with IllegalArgumentException. SSL subclasses that carry
 * certificate details are checked before the code-based fallback, so their messages get names and
 * dates rather than a bare number.
 */
package com.pelvaro.client.widgets;

import com.pelvaro.sdk.security.exceptions.Socks5Exception;
import com.pelvaro.sdk.security.exceptions.SslCertificateExpiredException;
import com.pelvaro.sdk.security.exceptions.SslCertificateNotTrustedException;
import com.pelvaro.sdk.security.exceptions.SslCommonNameException;
import com.pelvaro.sdk.security.exceptions.SslException;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Static helpers only; bundle.getString throws MissingResourceException if a chosen key is absent.
 */
class ExceptionMessages
{
    /**
     * Returns an error message to display in the dialog for this exception.
     */
    public static String getMessage(Exception e, ResourceBundle bundle)
    {
        String message;

        if (e instanceof Socks5Exception)
        {
            // For SOCKS5 the template gets the code plus 1000, so error 4 selects EXC_SSL_HOST and
            // fills {0} with "1004".
            int error = ((Socks5Exception)e).getError();
            String template = bundle.getString(socksErrorKey(error));

            message = MessageFormat.format(template, new Object[] { String
                .valueOf(offsetErrorCode(error)) });
        }
        else if (e instanceof SslException)
        {
            message = sslMessage((SslException)e, bundle);
        }
        else
        {
            // Callers must pass only the two handled exception families.
            throw new IllegalArgumentException("Unhandled Exception");
        }

        return message;
    }

    private static int offsetErrorCode(int error)
    {
        return error + 1000;
    }

    private static String socksErrorKey(int error)
    {
        // Codes 3 and 6 share the I/O message; unlisted codes, negatives included, fall through to
        // the general SSL text.
        switch (error)
        {
            case 5:
                return "EXC_SSL_CONNECTION";

            case 4:
                return "EXC_SSL_HOST";

            case 2:
                return "EXC_SSL_RULESET";

            case 3:
            case 6:
                return "EXC_IO";

            default:
                return "EXC_SSL_GENERAL";
        }
    }

    private static String sslMessage(SslException e, ResourceBundle bundle)
    {
        String message;

        // Subclass checks come first; only a plain SslException or another subclass reaches the
        // code lookup below.
        if (e instanceof SslCommonNameException)
        {
            SslCommonNameException exception = (SslCommonNameException)e;
            String template = bundle.getString("EXC_SSL_COMMON");

            // {0} is the expected name and {1} the name received.
            message = MessageFormat.format(template, new Object[] {
                exception.getExpectedCommonName(),
                exception.getReceivedCommonName() });
        }
        else if (e instanceof SslCertificateExpiredException)
        {
            SslCertificateExpiredException exception = (SslCertificateExpiredException)e;
            String template = bundle.getString("EXC_SSL_DATE");

            // Arguments are {0} the certificate name, {1} the start and {2} the end of validity.
            message = MessageFormat.format(template, new Object[] {
                exception.getCertificateName(), exception.getValidFrom(),
                exception.getValidTo() });
        }

        else if (e instanceof SslCertificateNotTrustedException)
        {
            SslCertificateNotTrustedException exception = (SslCertificateNotTrustedException)e;
            String template = bundle.getString("EXC_SSL_CERT_NOT_TRUSTED");

            message = MessageFormat.format(template,
                new Object[] {exception.getIssuerCommonName() });
        }
        else
        {
            int error = e.getError();

            // Unlike the SOCKS5 branch, the raw code is passed unchanged, so 9 selects
            // EXC_SSL_HANDSHAKE with {0} = "9".
            message = MessageFormat.format(bundle.getString(sslErrorKey(error)),
                new Object[] { String.valueOf(error) });
        }

        return message;
    }

    private static String sslErrorKey(int error)
    {
        String key;

        // Several codes can share a key: 1 and 4 map to the local-certificate text, and 8 and 16
        // map to the protocol text.
        switch (error)
        {
            case 1:
            case 4:
                key = "EXC_SSL_LOCAL_CERT";
                break;

            case 5:
                key = "EXC_SSL_REMOTE_CERT";
                break;

            case 12:
                key = "EXC_SSL_COMMON";
                break;

            case 6:
                key = "EXC_SSL_DATE";
                break;

            case 7:
                key = "EXC_SSL_ENCODING";
                break;

            case 9:
                key = "EXC_SSL_HANDSHAKE";
                break;
                
            case 8:
            case 16:
                key = "EXC_SSL_PROTOCOL";
                break;

            case 2:
                key = "EXC_IO";
                break;

            default:
                key = "EXC_SSL_GENERAL";
                break;
        }

        return key;
    }
}
