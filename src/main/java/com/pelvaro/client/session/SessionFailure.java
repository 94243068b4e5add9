package com.pelvaro.client.session;

import com.pelvaro.client.util.LocalizedException;
import com.pelvaro.client.util.NonRetryableException;

/**
 * The superclass for session exceptions after which the user is not
 * allowed to retry.
 */
public class SessionFailure extends LocalizedException implements NonRetryableException
{
    /**
     * Carries only a message key, with no message text, cause or arguments.
     */
    public SessionFailure(String keyForMessage){
        super(null, null, keyForMessage, null);
    }
}
