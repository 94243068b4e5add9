package com.pelvaro.client.module.transport.tcp;

import com.pelvaro.client.SessionProfile;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * A Socket whose connection is made by a TcpSocketImpl, which is given the host name and session
 * profile.
 */
public class TcpSocket extends Socket
{
    public TcpSocket(String host, int port, SessionProfile connectionManager) throws UnknownHostException, IOException
    {
        this(host, port, null, 0, new TcpSocketImpl(host, connectionManager));
    }

    private TcpSocket(String host, int port, InetAddress localAddress, int localPort, TcpSocketImpl impl) throws IOException
    {
        super(impl);

        // Ports must be 0 to 65535. The local side always binds with no address and port 0.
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
            // The impl is closed before rethrowing, so a failed bind or connect leaves nothing
            // open.
            impl.close();
            throw ioe;
        }
    }
}
