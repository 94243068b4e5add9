package com.pelvaro.client.module.transport.SOCKS;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Class used for replacing an output stream that has no use for transformations.
 * Does nothing but forward calls to the wrapped stream.
 */
public class PlainOutputStream extends TransformOutputStream
    {

    /**
     * Every call goes straight to the wrapped stream. Closing this stream closes the wrapped one.
     */
    public PlainOutputStream(OutputStream out)
        {
        this.out = out;
        }

    public void close() 
        throws IOException
        {
        out.close();
        }

    public void flush() 
    throws IOException
        {
        out.flush();
        }

    public void write(int i)
        throws IOException
        {
        out.write(i);
        }

    public void write(byte buffer[])
        throws IOException
        {
        out.write(buffer);
        }

    /**
     * Overridden so a bulk write reaches the wrapped stream in one call rather than OutputStream's
     * byte-by-byte default.
     */
    public void write(byte buffer[], int offset, int length)
        throws IOException
        {
        out.write(buffer, offset, length);
        }

    protected String getTransformName()
        {
        return "no transformation";
        }

    }
