/*
 * Common contract for one socket path, such as a direct connection or one set up through a SOCKS
 * relay, which SocksSocketBase delegates to. connect comes before the stream and socket-option
 * calls.
 */
package com.pelvaro.client.module.transport.SOCKS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Provides an abstraction over connection behavior for sockets.
 */
interface SocksConnection
    {

    void connect(String host, int port) throws IOException;

    DatagramSocket openUdpSocket() throws IOException;

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    void close() throws IOException;

    void setTimeout(int waitmillis) throws SocketException;

    void setTcpNoDelay(boolean on) throws SocketException;

    void setSoLinger(boolean on, int timeout) throws SocketException;
    }
