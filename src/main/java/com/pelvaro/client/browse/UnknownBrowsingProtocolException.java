/*
 * A non-retryable, localized IOException raised when BrowserProtocol names neither UDP nor
 * HTTPonTCP. The offending name is the only message argument.
 */
package com.pelvaro.client.browse;

import com.pelvaro.client.util.LocalizedIOException;
import com.pelvaro.client.util.NonRetryableException;

/**
 * Exception: unknown browsing protocol.
 */
public class UnknownBrowsingProtocolException extends LocalizedIOException implements NonRetryableException
{
    public UnknownBrowsingProtocolException(String protocolName)
    {
        super("UNKNOWN_BROWSING_PROTOCOL", null, new Object[]{protocolName});
    }
}
