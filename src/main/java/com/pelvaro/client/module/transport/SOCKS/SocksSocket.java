/*
 * TCP socket whose connection type the base constructor picks from the config; both constructors
 * connect at once, so a constructed object is already connected.
 */
package com.pelvaro.client.module.transport.SOCKS;

import java.io.IOException;
import java.net.InetAddress;

public class SocksSocket extends SocksSocketBase
    {
    public SocksSocket(String host, int port, SocksConfig config) throws IOException
        {
        super(config);
        connect(host, port);
        }

    public SocksSocket(String host, int port, InetAddress localAddr, int localPort, SocksConfig config) throws IOException
        {
        super(config);
        connect(host, port);
        }
    }
