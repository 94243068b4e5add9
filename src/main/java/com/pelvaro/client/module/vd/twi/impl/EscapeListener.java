package com.pelvaro.client.module.vd.twi.impl;

/**
 * Called when Escape is pressed in an overlay window.
 */
public interface EscapeListener {
    void onEscape();
}
