/*
 * Exposes two int limits: a maximum window size and a maximum byte count.
 */
package com.pelvaro.client.module.virtualdriver;

public interface WindowLimits
{
    int getMaxWindowSize();
    int getMaxByteCount();
}
