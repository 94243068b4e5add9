package com.pelvaro.client.browse;

import com.pelvaro.client.module.td.tcp.IcaBrowserException;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Exception thrown when every configured browser address has been tried
 * unsuccessfully.
 *
 */
public final class BrowseAllFailedException extends IOException {

    /** The addresses of failed browsers (parallel to {@link #errors}). */
    public final String[] addresses;

    /** Error throwables of failed browsers (parallel to {@link #addresses}). */
    public final Throwable[] errors;


    /**
     * Constructor.
     */
    public BrowseAllFailedException(String[] addresses, Throwable[] errors) {
        super("All browsers failed - cannot do ICA browsing");

        // Both arrays are indexed together in getErrorMessage, so a length mismatch is rejected
        // here instead of surfacing later as an index error.
        if (addresses.length != errors.length)
            throw new IllegalArgumentException();

        this.addresses = addresses;
        this.errors = errors;
    }

    /**
     * Get a verbose error message describing all failed connections.
     * @return The verbose error message.
     */
    public String getErrorMessage() {
        CharArrayWriter msgBuffer = new CharArrayWriter();
        PrintWriter msg = new PrintWriter(msgBuffer);
        for (int i=0; i < addresses.length; i++) {
            // A null entry means that address was skipped or never tried, and it is left out of
            // the message.
            if (errors[i] != null) {
                msg.print(addresses[i]);
                msg.print(": ");
                // Browser errors supply their own error text, which is used instead of toString.
                if (errors[i] instanceof IcaBrowserException) {
                    msg.println(((IcaBrowserException)errors[i]).getErrorText());
                }
                else {
                    msg.println(errors[i].toString());
                }
                errors[i].printStackTrace(msg);
            }
        }
        msg.flush();
        msg.close();
        return msgBuffer.toString();
    }
}
