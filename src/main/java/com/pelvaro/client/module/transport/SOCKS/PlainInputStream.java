/*
 * Pass-through TransformInputStream: each read, skip, mark and reset call goes to the wrapped
 * stream and returns its result unchanged.
 */
package com.pelvaro.client.module.transport.SOCKS;

import java.io.IOException;
import java.io.InputStream;

/**
 * Class used for replacing an input stream that has no use for transformations.
 * Does nothing but forward calls to the wrapped stream.
 */
public class PlainInputStream extends TransformInputStream
    {
    public PlainInputStream(InputStream wrapped)
        {
        // Sets the inherited field that every method delegates to; a null stream fails on the
        // first call.
        this.wrapped = wrapped;
        }

    public int available()
        throws IOException
        {
        return wrapped.available();
        }

    public void close()
        throws IOException
        {
        wrapped.close();
        }

    public synchronized void mark(int readlimit)
        {
        // Mark state lives in the wrapped stream, so reset only works if markSupported, which also
        // comes from that stream, is true.
        wrapped.mark(readlimit);
        }

    public boolean markSupported()
        {
        return wrapped.markSupported();
        }

    public int read()
        throws IOException
        {
        return wrapped.read();
        }

    public int read(byte buffer[])
        throws IOException
        {
        return wrapped.read(buffer);
        }

    public int read(byte buffer[], int offset, int length)
        throws IOException
        {
        // End of stream is reported as -1, exactly as the wrapped stream reports it.
        return wrapped.read(buffer, offset, length);
        }

    public synchronized void reset()
        throws IOException
        {
        wrapped.reset();
        }

    public long skip(long l)
        throws IOException
        {
        return wrapped.skip(l);
        }

    protected String getTransformName()
        {
        return "no transformation";
        }
    }
