package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.ClientFlags;
import com.pelvaro.client.ConnectionSettings;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.SocketException;

import netscape.security.PrivilegeManager;

/**
 * A workalike of {@link java.net.DatagramSocket} for socks v5.
 * Prepends SOCKS header onto outgoing packets.
 * Strips same off incoming packets.
 */
public class Socks5DatagramSocket
    extends DatagramSocket
    implements ProxyProtocolConstants {

    /**
     * Outgoing buffer.
     */
    byte buffer[] = new byte[32];

    /**
     * Outgoing packet.
     */
    private DatagramPacket sendPacket =
            new DatagramPacket(buffer,buffer.length);

    /**
     * Constructs an unbound, unconnected Socks5 datagram socket.
     */
    public Socks5DatagramSocket() throws SocketException {
        super();
    }

    /**
     * Sets the address to send to.
     *
     * @param addr IP address.
     */
    public void setPacketAddress(InetAddress addr) {
        sendPacket.setAddress(addr);
    }

    /**
     * Sets the port to send to.
     *
     * @param port UDP port.
     */
    public void setPacketPort(int port) {
        sendPacket.setPort(port);
    }

    /**
     * Make sure buffer is big enough for payload.
     */
    private void ensureCapacity(int size) {
        if (size > buffer.length) {
            buffer = new byte[size];
            sendPacket.setData(buffer);
        }
        sendPacket.setLength(size);
    }

    /**
     * Gets the correct broadcast address for local network.
     */
    private byte[] getBroadcastAddressBytes() throws IOException {
        if(ClientFlags.needsPrivilegeEnable() && !ConnectionSettings.isTrustedContext()) {
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
        }
        InetAddress broadcastAddress =
        	InetAddress.getByName(System.getProperty("ICAsocks5BroadcastAddr"));
        return broadcastAddress.getAddress();
    }

    /**
     * Send a datagram to the address and port specified via {@link #setPacketAddress(InetAddress)}
     * and {@link #setPacketPort(int)}.
     *
     * @param p packet to send
     */
    public void send(DatagramPacket p) throws IOException {
        byte[] payload = p.getData();
        int size = p.getLength();
        ensureCapacity(size + 10); // SOCKS 5 IPv4 header is 10 bytes.

        // IPv4 address type; bytes 0 to 2 (reserved and fragment number) stay zero.
        buffer[3] = 1;

        // Set destination IP address.
        System.arraycopy(p.getAddress().getAddress(), 0, buffer, 4, 4);

        // Replace a broadcast destination with the configured SOCKS 5 broadcast address.
        if ((buffer[4] & 0xFF) == 0xFF && !ConnectionSettings.isTrustedContext()) {
            try {
                byte[] broadcastAddressBytes = getBroadcastAddressBytes();
                System.arraycopy(broadcastAddressBytes, 0, buffer, 4,
                        4);
            }
            catch (Exception e) {
                // Keep the original destination address.
            }
        }

        // Set destination UDP port.
        int port = p.getPort();
        buffer[8] = (byte) (port >> 8); // High byte, big-endian.
        buffer[9] = (byte) port;

        // The payload itself.
        System.arraycopy(payload, p.getOffset(), buffer, 10, size);

        // Send it.
        super.send(sendPacket);
    }

    /**
     * Gets the length of the SOCKS 5 UDP header of a received packet.
     *
     * @param header start of received packet.
     * @return offset of payload inside packet.
     */
    private int getHeaderLength(byte[] header) throws ProtocolException {
	if (header[2] != 0) {
	    //For info, packet fragmentation is symbolised by an int>0 in this field.
	    throw new ProtocolException("SOCKS fragmentation not supported.");
	}
	switch (header[3]) {
	case 1:
	    return 10;
	case 3:
	    return 7 + (header[4] & 0xff);
	case 4:
	    return 22;
	}
	throw new ProtocolException("Unrecognised SOCKS address type.");
    }

    public void receive(DatagramPacket p) throws IOException {
	// setLength below also caps what the next receive takes; give a reused packet its buffer back.
	p.setLength(p.getData().length - p.getOffset());
	super.receive(p);
	byte[] data = p.getData();
	int headerLen = getHeaderLength(data);
	int dataLen = p.getLength() - headerLen;
	System.arraycopy(data, headerLen, data, 0, dataLen);
	p.setLength(dataLen);
    }
}
