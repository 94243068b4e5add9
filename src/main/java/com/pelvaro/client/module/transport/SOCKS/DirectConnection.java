/*
 * Connects straight to the target host with a plain TCP socket and passes timeout, no-delay and
 * linger settings on to that socket; UDP sockets are plain local datagram sockets. connect must
 * run before the stream and option methods, which use the socket it creates.
 */
package com.pelvaro.client.module.transport.SOCKS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * Provides an implementation of the SocksConnection interface that opens and manages
 * a direct TCP connection to a server (bypassing any "socks relay" server).
 */
class DirectConnection implements SocksConnection
    {
    private Socket socket;
    private DatagramSocket udpSocket;

    public final void connect(String host, int port) throws IOException
        {
        socket = createSocket(host, port);
        }
    
    protected Socket createSocket(String host, int port) throws IOException
        {
        // Shares SocksSocketBase.LOCK, so socket creation never overlaps the proxy-property check
        // made while a socket base picks its connection type.
        synchronized (SocksSocketBase.LOCK)
            {
            return new Socket(host, port);
            }
        }
    
    public final DatagramSocket openUdpSocket() throws IOException
        {
        // Bound to any free local port and not kept by this object, so the caller closes it.
        return new DatagramSocket();
        }

    public final InputStream getInputStream() throws IOException
        {
        return socket.getInputStream();
        }

    public final OutputStream getOutputStream() throws IOException
        {
        return socket.getOutputStream();
        }

    public final void close() throws IOException
        {
        // Tolerates close before connect or after a failed connect.
        if (socket != null)
            {
            socket.close();            
            }
        if (udpSocket != null)
            {
            udpSocket.close();
            }
        }

    public final void setTimeout(int waitmillis) throws SocketException
        {
        socket.setSoTimeout(waitmillis);
        }

    public final void setTcpNoDelay(boolean on) throws SocketException
        {
        socket.setTcpNoDelay(on);
        }

    public final void setSoLinger(boolean on, int timeout) throws SocketException
        {
        socket.setSoLinger(on, timeout);
        }
    }
