package com.pelvaro.client.module.transport.SOCKS;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * A Datagram socket which goes through a SOCKS relay when configured to.
 */
public class SocksDatagramSocket extends SocksSocketBase
    {
    private DatagramSocket socket;

    /**
     * Create a SocksDatagramSocket using the configuration specified.
     * @param config
     * @throws java.net.SocketException
     */
    public SocksDatagramSocket(SocksConfig config) throws SocketException
        {
        super(config);
        
        try
            {
            socket = openUdpSocket();
            }
        catch (IOException e)
            {
            throw new SocketException(e.toString());
            }
        }

    public void receive(DatagramPacket packet) throws IOException
        {
        socket.receive(packet);
        }

    public int getLocalPort()
        {
        return socket.getLocalPort();
        }

    public InetAddress getLocalAddress()
        {
        return socket.getLocalAddress();
        }

    public void send(DatagramPacket packet) throws IOException
        {
        packet.getData();
        socket.send(packet);
        }

    public void setTimeout(int i) throws SocketException
        {
        socket.setSoTimeout(i);
        }

    public void close()
        {
        socket.close();
        try
            {
            // The connection also holds the control connection to a relay.
            super.close();
            }
        catch (IOException e)
            {
            }
        }
    }
