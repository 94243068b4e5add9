package com.pelvaro.client.browse;

import com.pelvaro.client.util.LocalizedException;
import com.pelvaro.client.util.Reportable;

/**
 * Error indicating that the protocol used for browsing is not known.
 *
 */
public class UnknownBrowserProtocolException extends LocalizedException
implements Reportable
{
    /**
     * Constructor.
     * @param protocolDescriptor Unknown protocol.
     */
    public UnknownBrowserProtocolException(
            String protocolDescriptor)
    {
        // The message key and the rejected protocol string go to the superclass; the protocol
        // string is the only message argument.
        super(
                "UNKNOWN_BROWSING_PROTOCOL",
                null,
                new Object[]{protocolDescriptor});
    }
}
