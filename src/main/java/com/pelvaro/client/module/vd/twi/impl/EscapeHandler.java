package com.pelvaro.client.module.vd.twi.impl;

/**
 * Invoked from an overlay's key listener when escape is pressed in one of its windows.
 */
public interface EscapeHandler {

    /**
     * Notifies the callback that the escape key has been pressed.
     */
    void onEscape();
}
