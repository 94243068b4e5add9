/*
 * Exposes a current window size and its maximum, both as int getters.
 */
package com.pelvaro.client.module.virtualdriver;

public interface WindowSizeInfo
{
    int getMaxWindowSize();
    int getWindowSize();
}
