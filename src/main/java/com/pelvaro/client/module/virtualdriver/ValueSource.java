package com.pelvaro.client.module.virtualdriver;

/**
 * Supplies the buffer chunk size.
 */
public interface ValueSource
{
    /**
     * @return the desired buffer chunk size.
     */
    public int getChunkSize();
}
