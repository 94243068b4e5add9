package com.pelvaro.client.module.transport.SOCKS;

import java.io.OutputStream;

/**
 *  Wrapper base class for output streams that can apply transformations
 *  on the data being written.
 */
public abstract class TransformOutputStream extends OutputStream
    {

    /**
     * Subclasses set this in their constructor; this class never assigns it.
     */
    protected OutputStream out;

    protected abstract String getTransformName();
    }
