/*
 * Wraps a browser error code in an IOException: getMessage returns the raw code, while getLabel
 * returns localized text looked up in LocaleManager.engineStrings. fromErrorCode builds both from
 * the code.
 */
package com.pelvaro.client.browse;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.util.LabelProvider;
import com.pelvaro.client.util.NonRetryableException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.MissingResourceException;

/**
 * An exception detected by the browser.
 */
public final class BrowseException extends IOException implements LabelProvider, NonRetryableException
{
    private final static String ERROR_PREFIX = "BR_ERROR_";
    private final static String UNKNOWN_ERROR_KEY = "BR_UNKNOWN_ERROR";

    private final String errorText;

    public BrowseException(String message, String errorText)
    {
        super(message);
        this.errorText = errorText;
    }

    /**
     * @see com.pelvaro.client.util.LabelProvider#getLabel()
     */
    public String getLabel()
    {
        // The label is the localized text, not the raw code that the constructor passed to super.
        return errorText;
    }

    /**
     * Construct BrowseException for specified error code.
     *
     * @param errorCode error code
     * @return BrowseException.
     */
    public static BrowseException fromErrorCode(String errorCode)
    {
        try
        {
            // The key is the prefix plus the code, e.g. code "42" looks up "BR_ERROR_42".
            String error = LocaleManager.engineStrings.getString(ERROR_PREFIX + errorCode);
            return new BrowseException(errorCode, error);
        }
        catch (MissingResourceException missing)
        {
            // If the code has no entry of its own, the generic BR_UNKNOWN_ERROR template is
            // formatted with the code as argument {0}.
            String error = MessageFormat.format(
                LocaleManager.engineStrings.getString(UNKNOWN_ERROR_KEY), new Object[]{errorCode});
            return new BrowseException(errorCode, error);
        }
    }
}
