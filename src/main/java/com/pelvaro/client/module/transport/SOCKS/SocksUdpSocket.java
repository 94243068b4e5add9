package com.pelvaro.client.module.transport.SOCKS;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import netscape.security.PrivilegeManager;

/** This is a Socks UDP socket which looks like a normal UDP socket by allowing the user to
 *  send and receive naked UDP packets without worrying about the socks layer.
 **/
final class SocksUdpSocket extends DatagramSocket
    {
    
    /**  The relay address for all outgoing DatagramSockets **/
    private InetAddress relayAddress;

    /** The relay port for all outgoing DatagramSockets **/
    private int relayPort;

    /**
     * Create a DatagramSocket on any free local port.
     */
    SocksUdpSocket() throws SocketException
        {    
        }

    /** 
     * Set the relay address for the socks server.
     * @param addr
     */
    void setRelayAddress(InetAddress addr)
        {
        relayAddress = addr;
        }

    /** 
     * Set the relay port for the socks server.
     * @param port
     */
    void setRelayPort(int port)
        {
        relayPort = port;
        }
    
    /** 
     * Send a datagram to the relay. A datagram looks like this:<br>
     * [2] [1] [1] [4] [2] [n]<br>
     * There are two "reserved" byte fields set to 0. The third byte is the fragment
     * number. Fourth is the type of address, here always v4. If the datagram is to be
     * sent to a broadcast address, this is replaced with the address given in the
     * ICAsocks5BroadcastAddr system property, if set.
     * @param pack
     * @throws java.io.IOException
     */
    public void send(DatagramPacket pack) throws IOException
        {

        // Get the data from the packet you're trying to send.
        byte[] data = pack.getData();
        // Create the new packet byte array with room for the header
        byte[] udpheader = new byte[10 + pack.getLength()];

        // Set the reserved bytes according to the spec
        udpheader[0] = 0x00;
        udpheader[1] = 0x00;
        // Set the fragment byte
        udpheader[2] = 0x00;
        // v4
        udpheader[3] = 0x01;

        // Copy the IP address of the actual destination you're sending this stuff too.
        System.arraycopy((pack.getAddress()).getAddress(),0, udpheader, 4, 4);

        // if this is a broadcast address then change it to the broadcast address
        // given in the system property.
        if (udpheader[4] == (byte)0xff)
            {
            // Allow reading of system properties.
            try
                {
                PrivilegeManager.enablePrivilege("UniversalPropertyRead");
                String broadcastAddr = System.getProperty("ICAsocks5BroadcastAddr");
                if (broadcastAddr != null)
                    {
                    System.arraycopy(InetAddress.getByName(broadcastAddr).getAddress(), 0, udpheader, 4, 4);
                    }
                }
            catch (RuntimeException e)
                {
                }
            }

        // append the port number to the end of the header
        int port = pack.getPort();
        udpheader[8] = (byte)((port >> 8) & 0xff);
        udpheader[9] = (byte)(port & 0xff);

        // copy the data into the UDP socks packet now...
        System.arraycopy(data, pack.getOffset(),  udpheader, 10, pack.getLength());

        // and finally, send the data to the relay.
        super.send(new DatagramPacket(udpheader, udpheader.length, relayAddress, relayPort));
        }

    /** 
     * Receive a udp packet from the socks relay.
     * @param pack
     * @throws java.io.IOException
     */
    public void receive(DatagramPacket pack) throws IOException
        {
        try
            {
            // setLength below also caps what the next receive takes; a plain DatagramSocket
            // keeps the whole buffer for a reused packet, so give it back first.
            pack.setLength(pack.getData().length - pack.getOffset());
            super.receive(pack);
            
            byte[] data = pack.getData();

            // on receive, change all the packets so that the socks udp header isn't
            // seen by people receiving DatagramSockets.
            if (data[2] != 0)
                throw new IOException();

            int bytesToStrip = 0;
            switch (data[3])
                {
            case 0x01: // v4 stripper
                bytesToStrip = 10;
                break;
            case 0x03: // domain name stripper
                bytesToStrip = 7 + (data[4] & 0xff);
                break;
            case 0x04: // v6 stripper
                bytesToStrip = 22;
                break;

            default:
                throw new IOException();
                }
            
            int realDataSize = pack.getLength() - bytesToStrip;
            
            // Strip the bytes for the packet 
            System.arraycopy(data, bytesToStrip, data, 0, realDataSize);
            pack.setData(data);
            pack.setLength(realDataSize);
            }
        catch (IOException ex)
            {
            throw ex;
            }
        }
    }
