package com.pelvaro.client.Ui;

/**
 * MessageFormatter
 *
 * Formats messages identified by a numeric message ID.
 */
public interface MessageFormatter
{
    /**
     * Format a message, using the specified message code.
     *
     * @param msgID     the message ID
     * @param data      used in a format-dependent manner
     *
     * @return the formatted message
     */
    public String format(int msgID, Object data);
}
