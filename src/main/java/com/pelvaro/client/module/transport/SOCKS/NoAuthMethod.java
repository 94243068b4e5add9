/*
 * SOCKS method 0x00: configure keeps nothing, negotiate succeeds without exchanging any bytes, and
 * both streams are wrapped in pass-through Plain streams, so data flows unchanged.
 */
package com.pelvaro.client.module.transport.SOCKS;

import java.io.InputStream;
import java.io.OutputStream;

public class NoAuthMethod implements SocksAuthMethod
    {
    public void configure(SocksConfig config) throws SocksException
        {
        }
    
    public int getMethodId()
        {
        // Matches the 0x00 id that SocksNegotiator maps to this class.
        return 0x00;
        }

    public String toString()
        {
        return " no authentication";
        }

    public boolean negotiate(InputStream in, OutputStream out)
        {
        return true;
        }

    public TransformInputStream wrapInput(InputStream in)
        {
        return new PlainInputStream(in);
        }

    public TransformOutputStream wrapOutput(OutputStream out)
        {
        return new PlainOutputStream(out);
        }
    }
