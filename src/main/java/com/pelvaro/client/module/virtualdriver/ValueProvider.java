/*
 * Interface for an object that reports a single integer count.
 */
package com.pelvaro.client.module.virtualdriver;

public interface ValueProvider {
    int getCount();
}
