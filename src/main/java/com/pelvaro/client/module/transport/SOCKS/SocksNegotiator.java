package com.pelvaro.client.module.transport.SOCKS;

/**
 * Concrete implementation of SocksMethodFactory.
 */
public class SocksNegotiator implements SocksMethodFactory
    {
    /**
     * Returns a new array on each call, so callers may change it. These ids must stay in step with
     * the ones createMethod accepts.
     */
    public byte[] getSupportedMethods()
        {
        // Always return the same values:
        // 0 = anonymous
        // 2 = username, password
        return new byte[] {0x00, 0x02};
        }

    public SocksAuthMethod createMethod(byte methodId, SocksConfig config) throws SocksMethodException
        {
        SocksAuthMethod method;

        if (methodId == 0x00)
            {
            // No auth:
            method = new NoAuthMethod();
            }
        else if (methodId == 0x02)
            {
            // Password auth:
            method = new UsernamePasswordAuth();
            }
        else
            {
            // The id is a signed byte, so 0xFF shows as -1 in this message.
            throw new SocksMethodException("SOCKS Method #" + methodId + " not supported.");
            }

        if (method != null)
            {
            try
                {
                // A configure failure is ignored, and the method is returned unconfigured.
                method.configure(config);
                }
            catch (SocksException e)
                {
                /* assume no socks config for this method */
                }
            }

        return method;
        }
    }
