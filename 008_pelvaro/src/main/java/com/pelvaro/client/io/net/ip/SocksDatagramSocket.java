/*
 * Wraps UDP traffic for a SOCKS5 relay. Send puts a SOCKS UDP header naming the payload's real
 * destination in front of it. It then sends the frame to the relay address and port set earlier
 * through setTargetAddress and setTargetPort. Receive strips that header from incoming frames, so
 * callers see only the payload. One packet and its growable buffer are reused for every send.
 */
package com.pelvaro.client.io.net.ip;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.SocketException;

import com.pelvaro.client.Environment;
import netscape.security.PrivilegeManager;
import com.pelvaro.client.Platform;

public class SocksDatagramSocket extends DatagramSocket implements ProxyTransport {
	/**
	 * Outgoing frame. Bytes 0 to 2 (reserved and fragment) are never written, so they keep the
	 * zeros they get when the array is allocated.
	 */
	byte[]				buffer;
	private DatagramPacket	packet;
	
	/**
	 * Creates the datagram socket used for the SOCKS UDP relay.
	 */
	public SocksDatagramSocket() throws SocketException {
		super();
		buffer = new byte[32];
		packet = new DatagramPacket(buffer, buffer.length);
	}
	
	public void setTargetAddress(InetAddress address){
		packet.setAddress(address);
	}
	
	public void setTargetPort(int port) {
		packet.setPort(port);
	}
	
	/**
	 * The buffer only grows, but the length is set on every call, so a short frame sent after a
	 * long one sends only its own bytes.
	 */
	private void prepareBuffer(int size){
		if (size > buffer.length){
			buffer = new byte[size];
			packet.setData(buffer);
		}
		packet.setLength(size);
	}
	
	// Resolves the address given in the ICAsocks5BroadcastAddr system property.
	private byte[] resolveBroadcastBytes() throws RuntimeException, IOException{
		byte[] result = null;
		if(Platform.needsLegacyWorkaround()){
			PrivilegeManager.enablePrivilege("UniversalPropertyRead");
		}
		InetAddress iaddr = InetAddress.getByName(System.getProperty("ICAsocks5BroadcastAddr"));
		result = iaddr.getAddress();
		return result;
	}

	public void send(DatagramPacket toSend) throws IOException {
		byte[] data = toSend.getData();
		int len = toSend.getLength();
		int hdrlen = 10; // Only IPV4 for now.
		// An IPv4 header takes ten bytes, so a 100-byte payload makes a 110-byte frame.
		int reqlen = len + hdrlen;
		prepareBuffer(reqlen);
		
		buffer[3] = 1; // IPV4.
		
		byte[] destinfo = toSend.getAddress().getAddress();
		System.arraycopy(destinfo, 0, buffer, 4, 4);
		
		// On non-server runs, a destination whose first octet is 255 is replaced by the
		// ICAsocks5BroadcastAddr address. If that lookup fails, the original address stays.
		if((buffer[4] & 0xFF) == 255 && !Environment.isServer()){
			try{
				destinfo = resolveBroadcastBytes();
				System.arraycopy(destinfo, 0, buffer, 4, 4);
			} catch(Exception ex){
				// keep the packet's own address
			}
		}
		
		int destPort = toSend.getPort();
		buffer[8] = (byte)(destPort >> 8);
		buffer[9] = (byte)destPort;
		
		System.arraycopy(data, toSend.getOffset(), buffer, 10, len);
		
		super.send(packet);
	}
	
    /**
     * Returns the offset where the payload starts: 10 for IPv4, 22 for IPv6, and 7 plus the name
     * length for a domain, so a 9-byte name gives 16. A nonzero fragment byte is rejected.
     */
    private int headerLength(byte[] addr) throws ProtocolException {
        if(addr[2] != 0) {
            throw new ProtocolException("SOCKS fragmentation not supported.");
        }

        switch(addr[3]) {
        case 0x01: // Ipv4 address as 4 bytes + port.
            return 4 + 4 + 2;
        case 0x03: // Domain name as length, string + port.
            if (addr.length < 5) {
                throw new ProtocolException("Truncated SOCKS datagram header.");
            }
            return 4 + 1 + (addr[4] & 0xFF) + 2;
        case 0x04: // Ipv6 address as 16 bytes + port.
            return 4 + 16 + 2;
        default:
            throw new ProtocolException("Unrecognised SOCKS address type.");
        }
    }
    
	public void receive(DatagramPacket p) throws IOException {
		// setLength below also caps what the next receive takes; give a reused packet its buffer back.
		p.setLength(p.getData().length - p.getOffset());
		super.receive(p);
		
		byte[] data = p.getData();
		int receivedLength = p.getLength();
		if (receivedLength < 4) {
			throw new ProtocolException("Truncated SOCKS datagram header.");
		}
		int dataStart = headerLength(data);
		if (dataStart > receivedLength) {
			throw new ProtocolException("Truncated SOCKS datagram header.");
		}
		int userDataLength = receivedLength - dataStart;
		
		// Moves the payload to index 0. For example, 110 bytes received with an IPv4 header leave
		// a length of 100.
		System.arraycopy(data, dataStart, data, 0, userDataLength);
		p.setLength(userDataLength);
	}
}
