/*
 * Contract for a handler that parses the order for one command byte and reports whether it
 * recognised that byte.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.vd.thinwire.bitmap.BitmapContext;

import java.io.IOException;

interface OrderDispatcher {
    boolean dispatchOrder(byte cmd, OrderReader in, BitmapContext bitmapContext) throws IOException;

    String getOrderName(int cmd);
}
