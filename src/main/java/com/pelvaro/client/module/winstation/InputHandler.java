package com.pelvaro.client.module.winstation;

/**
 * Local handling of input that a winstation driver switches on and off with the zero-latency
 * mouse and keyboard modes.
 */
public interface InputHandler {

    void setKeyboardEnabled(boolean enabled);

    void setMouseEnabled(boolean enabled);
}
