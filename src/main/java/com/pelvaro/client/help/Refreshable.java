/*
 * Marks a component that can be asked to refresh itself.
 */
package com.pelvaro.client.help;

public interface Refreshable {
    void refresh();
}
