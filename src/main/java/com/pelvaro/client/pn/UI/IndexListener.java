/*
 * Callback that an EventSource invokes with a new int index.
 */
package com.pelvaro.client.pn.UI;

public interface IndexListener
{
    void onIndexChanged(int index);
}
