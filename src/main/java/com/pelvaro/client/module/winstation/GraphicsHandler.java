package com.pelvaro.client.module.winstation;

/**
 * Listener that a winstation driver tells about itself, as the driver answering a ping.
 */
public interface GraphicsHandler {

    void attachTo(WinstationDriver winstation);
}
