/*
 * Interface for an object that exposes two integer values through separate getters.
 */
package com.pelvaro.client.module.virtualdriver;

public interface ChannelCounter {
    int getFirstValue();

    int getSecondValue();
}
