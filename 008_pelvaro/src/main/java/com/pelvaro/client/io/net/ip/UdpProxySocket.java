/*
 * Gives callers a UDP endpoint that is either a plain DatagramSocket or a SOCKS5 path. On the
 * SOCKS5 path it opens a control connection to the proxy, authenticates, and uses the datagram
 * socket from the UDP association. Setup runs in the constructor and runs again lazily from each
 * socket call through ensureSocket after close has dropped the sockets. It also provides a
 * broadcast address suited to the chosen path.
 */
package com.pelvaro.client.io.net.ip;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import com.pelvaro.client.Environment;
import com.pelvaro.client.Platform;
import netscape.security.PrivilegeManager;

public class UdpProxySocket {
	private DatagramSocket	socket;
	private SocksSocket		socksSocket;
	private ProxyContext	config;
	private String			broadcastAddress;
	
	public UdpProxySocket(ProxyContext config) throws SocketException {
		this.config = config;
		initSocket();
	}
	
	private void initSocket() throws SocketException {
		// Plain datagram socket when no SOCKS proxy is to be used.
		if (config == null || shouldBypassProxy()) {
			// The direct path uses the limited broadcast address.
			socket = new DatagramSocket();
			broadcastAddress = "255.255.255.255";
			return;
		}
		
		if (socksSocket == null) {
			SocksConfig socks = config.getSocksConfig();
			String address = socks.getHost();
			try {
				// Tries each address of the proxy host in turn until one connects. If none does,
				// the last failure is thrown.
				InetAddress[] addresses = InetAddress.getAllByName(address);
				IOException error = null;
				for (int i = 0; i < addresses.length && socksSocket == null; i++) {
					try {
						socksSocket = new SocksSocket(addresses[i], socks.getPort(), null, 0);
					} catch (IOException e) {
						error = e;
					}
				}
				
				if (socksSocket == null) {
					throw error;
				}
				socksSocket.authenticate(socks, new ProxyDialogs());
				// The broadcast address is derived from the proxy host's address, not from a local
				// one.
				broadcastAddress = toBroadcastAddress(InetAddress.getByName(address));
			} catch (SocketException e) {
				throw e;
			} catch (IOException e) {
				throw new SocketException("Failed to create SOCKS socket:\n" + e);
			}
		}

		try {
			socket = socksSocket.openDatagramSocket();
		} catch (SocketException e) {
			throw e;
		} catch (IOException e) {
			throw new SocketException("Failed to create SOCKS datagram socket:\n" + e);
		}
	}
	
	public void send(DatagramPacket datagram) throws IOException{
		ensureSocket();
		socket.send(datagram);
	}
	
	public void receive(DatagramPacket datagram) throws IOException{
		ensureSocket();
		socket.receive(datagram);
	}
	
	public int getLocalPort() throws SocketException {
		ensureSocket();
		return socket.getLocalPort();
	}
	
	public void setTimeout(int timeout) throws SocketException {
		ensureSocket();
		socket.setSoTimeout(timeout);
	}
	
	public ProxyContext getConfig(){
		return config;
	}

	public String getBroadcastAddress() {
		return broadcastAddress;
	}
	
	/**
	 * Bypasses the proxy on a server, when socksProxyHost is set or cannot be read, and when the
	 * configured version is negative or 4. SOCKS4 has no UDP association.
	 */
	private boolean shouldBypassProxy(){
		if (Environment.isServer()) {
		   return true;
		}
		if(Platform.needsLegacyWorkaround()){
			PrivilegeManager.enablePrivilege("UniversalPropertyRead");
		}
		try {
			String proxyHost = System.getProperty("socksProxyHost");
			if (proxyHost != null) {
				return true;
			}
		} catch (SecurityException e) {
			return true;
		}
		int socksClass = config.getSocksConfig().getVersion();
		return socksClass < 0 || socksClass == 4;
	}
	
	// Derives a classful broadcast address from the given address.
	private String toBroadcastAddress(InetAddress address) {
		byte[] source = address.getAddress();
		int firstMask = source[0] & 0xF0;
		StringBuffer bcaddr = new StringBuffer();
		
		bcaddr.append(source[0] & 0xFF).append(".");
		if(firstMask < 0x80){
			bcaddr.append("255.");
		} else {
			bcaddr.append(source[1] & 0xFF).append(".");
		}
		if(firstMask < 0xc0){
			bcaddr.append("255.");
		} else {
			bcaddr.append(source[2] & 0xFF).append(".");
		}
		if(firstMask < 0xe0){
			bcaddr.append("255");
		} else {
			bcaddr.append(source[2] & 0xFF);
		}
		
		return bcaddr.toString();
	}

	/**
	 * Closes the SOCKS control socket and the datagram socket.
	 */
	public void close() {
		// Closing the control connection ends the proxy's UDP association. Both fields are nulled,
		// so the next call through ensureSocket builds everything again.
		if(socksSocket != null){
			try {
				socksSocket.close();
			} catch (IOException e) {}
			socksSocket = null;
		}
		if(socket != null){
			socket.close();
			socket = null;
		}
	}
	
	/**
	 * Exceptions from initSocket are passed on to the caller.
	 */
	private void ensureSocket() throws SocketException {
		if(socket == null){
			initSocket();
		}
	}
}
