/*
 * A Socket whose connection is made by a TcpSocketImpl created from the host name and session
 * profile. The constructor checks that both ports lie in 0..65535, binds the impl with a null
 * local address and port 0, then connects it by host name. If either step throws IOException, the
 * impl is closed and the exception rethrown, so no half-open socket is returned.
 */
package com.pelvaro.client.module.transport.tcp;

import com.pelvaro.client.SessionProfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class TcpSocket extends Socket
{
    // The connection is made on the impl itself, so the Socket does not count itself connected:
    // its streams and close are taken from the impl.
    private final TcpSocketImpl impl;

    public TcpSocket(String host, int port, SessionProfile connectionManager) throws UnknownHostException, IOException
    {
        this(host, port, null, 0, new TcpSocketImpl(host, connectionManager));
    }

    private TcpSocket(String host, int port, InetAddress localAddress, int localPort, TcpSocketImpl impl) throws IOException
    {
        super(impl);
        this.impl = impl;

        if (port < 0 || port > 0xFFFF)
            throw new IllegalArgumentException("Socket port out range:" + port);

        if (localPort < 0 || localPort > 0xFFFF)
            throw new IllegalArgumentException("Local socket port out range:" + localPort);

        try
        {
            impl.bind(localAddress, localPort);
            impl.connect(host, port);
        }
        catch(IOException ioe)
        {
            impl.close();
            throw ioe;
        }
    }

    public InputStream getInputStream() throws IOException
    {
        return impl.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException
    {
        return impl.getOutputStream();
    }

    /**
     * Closes the impl, which holds the real connection, before the Socket's own close.
     */
    public synchronized void close() throws IOException
    {
        impl.close();
        super.close();
    }
}
