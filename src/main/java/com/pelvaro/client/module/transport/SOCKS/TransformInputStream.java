package com.pelvaro.client.module.transport.SOCKS;

import java.io.InputStream;

/**
 * Wrapper base class for input streams that can apply transformations
 * on the data being read.
 */
public abstract class TransformInputStream extends InputStream
    {
    /**
     * Subclasses set this in their constructor; this class never assigns it.
     */
    protected InputStream wrapped;

    protected abstract String getTransformName();
    }
