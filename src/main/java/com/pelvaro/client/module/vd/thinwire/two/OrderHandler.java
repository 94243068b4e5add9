/*
 * Abstract order dispatcher that adds the bitmap-cache operations: blitting from a cached bitmap,
 * creating and destroying caches, registering keys, and supplying the BlockStore used by cache
 * entries.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.vd.thinwire.BlockStore;
import com.pelvaro.client.module.vd.thinwire.bitmap.BitmapContext;

import java.io.IOException;

abstract class OrderHandler implements OrderDispatcher {
    public abstract void memBlt(BitmapContext bitmapContext, OrderReader in)
        throws IOException;

    public abstract void createCache(OrderReader in) throws IOException;

    public abstract void destroyCache(OrderReader in) throws IOException;

    public abstract void addCacheKey(OrderReader in) throws IOException;

    public abstract void setListener(BlockStore listener);

}
