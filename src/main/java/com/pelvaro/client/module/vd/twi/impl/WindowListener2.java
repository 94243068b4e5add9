/*
 * Callback a drag session fires when it sees key code 27.
 */
package com.pelvaro.client.module.vd.twi.impl;

public interface WindowListener2 {
    void onEscape();
}
