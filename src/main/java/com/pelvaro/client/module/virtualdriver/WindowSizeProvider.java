/*
 * Interface that exposes a current window size and its maximum as integers.
 */
package com.pelvaro.client.module.virtualdriver;

public interface WindowSizeProvider {
    int getMaxWindowSize();

    int getWindowSize();
}
