package com.pelvaro.client.browse;

import com.pelvaro.client.OffsetableOutputStream;
import com.pelvaro.client.ImageLoader;
import com.pelvaro.client.icaprofile.ProfileReader;
import com.pelvaro.client.module.td.SOCKS.SocksConfig;
import com.pelvaro.client.module.td.SOCKS.SocksDatagramSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import netscape.security.PrivilegeManager;

/**
 * General Browse client. This class defines the behaviour of most 
 * general purpose datagram browse packet requests and responses.
 */
public class BrowseClient  {

	private static final String browserLogPrefix = "Browser>            ";
    /**
     * The default time out in milli seconds
     */
	final static int defaultTimeout = 10000;
	/**
     * The default wait time out in milli seconds
     */
	final static int defaultWaitMs = 1000;
	/**
     * The default time out in milli seconds
     */
	final static int defaultReceiveMs = 1000;
	/**
     * The default time out in milli seconds
     */
	final static int defaultSendMs = 1000;
	/**
	 * A flag of value 1
	 */
	final static int FLAG_ONE = 0x1;
	/**
	 * Name query opcode
	 */
	final static int opcodeBrowseQuery 		=	0x30;
	/**
	 * Reply  
	 */
	final static int opcodeReply 			=   	0x31;
	/**
	 * Request opcode
	 */
	final static int opcodeBrowseRequest 		=   	0x36;
	/**
	 * Reply to the request opcode
	 */
	final static int opcodeServerQuery 		=   	0x37;
	final static int opcodeUnused56 			=	0x38;
	final static int opcodeUnused57 			=	0x39;
	/**
	 * An Alternate Reply  
	 */
	final static int opcodeAltReply 		=    0x40;
	/**
	 * The content  size of the packet buffer 
	 */
	final static  int packetBufferSize = 512;
	/** 
	 * The port at which the broadcast service to the server is available 
	 */
	final static  int BROWSE_PORT = 0x0644; 
	/**
	 * Magic cookie written into every packet header
	 */
	final static   int MAGIC_COOKIE = 0xE3A8FD02;

	/**
	 * Shared by every client in the process. It sets bit 1 of the query flags in sendNameQuery,
	 * and it picks the Unicode Server Name flag in resolveAddress.
	 */
	protected static boolean extendedMode = false;
	/**
	 * The host to be looked up for
	 */
	private String hostName;
	/**
	 * The list of addresses the requested host resolves to.
	 */
	protected InetAddress[] addresses;
	
	private SocksConfig proxyConfig = null;
	
	/**
	 * Filled once by checkLocalAddress and then reused. Every header built by buildHeader takes
	 * its address bytes from here.
	 */
	static protected InetAddress localAddress;

	/**
	 * Create a client to browse for the given host name or IP address
	 * @param name
	 * @throws UnknownHostException
	 */
	public BrowseClient(String name, SocksConfig config) throws UnknownHostException {
		// If the privilege call throws a RuntimeException, it is swallowed and construction goes
		// on.
		try {
			PrivilegeManager.enablePrivilege("UniversalConnect");
		}
		catch ( RuntimeException e) {
		}		 
		hostName = name;
		// An unresolvable name throws UnknownHostException here, before proxyConfig is assigned,
		// so no client is created.
		addresses = InetAddress.getAllByName(name);
		checkLocalAddress();
		proxyConfig = config;
	}

	public BrowseClient(InetAddress address, SocksConfig config) {
		hostName = address.toString();
		addresses = new InetAddress[] { address };
		checkLocalAddress();
		proxyConfig = config;
	}

	public String toString() {
		return hostName;
	}

	/**
	 * Test whether an address is a Broadcast One
	 * @param address
	 * @return
	 */
	private static boolean isBroadcastAddress(InetAddress address) {
		byte[] ip = address.getAddress();
		return ((ip[0] & 0xFF) == 0xFF) && ((ip[1] & 0xFF) == 0xFF) && ((ip[2] & 0xFF) == 0xFF) && ((ip[3] & 0xFF) == 0xFF);
	}
	
	/**
	 * Test whether a name is broadcast
	 * @param name
	 * @return
	 */
	private static boolean isBroadcastName(String name) {
		// Trimmed so that padding around a profile value still matches. Only the exact dotted text
		// counts.
		return "255.255.255.255".equals(name.trim());
	}
	
	/**
	 * Test whether this client is a Broadcast Client
	 * @return
	 */
	private boolean isBroadcast() {
		// Only the first resolved address is tested.
		return isBroadcastAddress(addresses[0]);
	}
	

	/**
	 * Reset the timeout of this client.
	 */
	public void resetTimeout() {
		setTimeout(defaultTimeout);
	}

	/**
	 * Set the timeout; does nothing.
	 */
	public void setTimeout(int timeout) {
	}
	
	/**
	 * Reply of this client
	 */
	public byte[] getReply () {
		return null;
	}
	
	/**
	 * Clear this reply of this client
	 */
	public void clear() {
	}

	/**
	 * Set extended protocol parameter.
	 * @param mode
	 */
	public static final void setExtendedMode( boolean mode ) {
		extendedMode = mode;
	}
	
	/**
	 * Looks in three places in order: the default lookup, then section "user"/"WFClient", then
	 * "global"/"tcp/ip". The first non-null result wins, and null is returned if all three are
	 * empty.
	 */
	public static final String[] readBrowserAddresses(ProfileReader profile) {
		String[] addresses;
		String resource = "TcpBrowserAddress";
		int maxLen = 15;
		addresses = ImageLoader.getProfileStrings(profile, resource, maxLen);
		if (addresses == null) {
			addresses = ImageLoader.getProfileStrings(profile, "user", "WFClient", resource, maxLen);
		}
		if (addresses == null) {
			addresses = ImageLoader.getProfileStrings(profile, "global", "tcp/ip", resource, maxLen);
		}
		return addresses;
	}
	
	/**
	 * Get a master served by the listed servers
	 * @param servers
	 * @return
	 */
	public static MasterBrowseClient findMasterBrowser(String[] servers, SocksConfig proxyConfig) {
		// A SecurityException from the local address check leaves this method. Socket failures, by
		// contrast, return null.
		checkLocalAddress();
		SocksDatagramSocket socket = null;
		try {
			socket = new SocksDatagramSocket(proxyConfig);
		} catch (SocketException e) {
			return null;
		} catch (SecurityException e) {
			return null;
		}
		try {
			return searchMasterBrowser(servers, proxyConfig, socket);
		}
		finally {
			// Runs on every path, including a successful return.
			socket.release();
		}
	}
	private static final int groupSize = 5;
	private static final String EMPTY_MARKER = "-----";
	/**
	 * Servers are read in groups of five slots. A null or "-----" slot at the start of a group
	 * means "broadcast locally", which happens at most once. Example:
	 * {"a,b","c",null,null,null,"-----"} sends to a, b and c in group 0 and broadcasts for group
	 * 5.
	 */
	private static MasterBrowseClient searchMasterBrowser(String[] servers, SocksConfig config, SocksDatagramSocket socket) {
		boolean localTried = false;
		if (servers != null && servers.length > 0) {
			for (int group=0; group < servers.length; group+=groupSize) {
				if (servers[group] == null || servers[group].equals(EMPTY_MARKER)) {
					if (!localTried) {
						try {
							// Up to four broadcast rounds. Each round uses a new socket and waits
							// up to 1000 ms for a reply.
							for (int i=0; i < 4; i++) {
								MasterBrowseClient browser = broadcastQuery(config);
								if (browser != null)  {
									return browser;
								}
							}
						} catch (UnknownHostException e) {
						}
						localTried = true;
					}
				} else {
					for (int i=0; i < 4; i++) {
						// Stops at the end of the array, the end of the group, or the first null
						// or "-----" slot. A slot may hold several names separated by commas.
						for (int j=group; j<servers.length && j < group+groupSize && servers[j] != null && !servers[j].equals(EMPTY_MARKER); j++) {
							StringTokenizer tokens = new StringTokenizer(servers[j],",");
							while (tokens.hasMoreTokens()) {
								try {
									// A name that cannot be resolved is skipped. The remaining
									// names are still queried.
									sendNameQuery(socket, tokens.nextToken().trim());
								}
								catch (UnknownHostException e) {
								}
							}
						}
						// Each round sends to every name in the group, then waits for one reply
						// only.
						MasterBrowseClient browser = receiveMasterReply(socket);
						if (browser != null) {
							return browser;
						}
					}
				}
			}
		}
		// Runs after every listed server has failed. It also runs when servers is null or empty,
		// provided no group has broadcast already.
		if (!localTried) {
			try {
				for (int i=0; i < 4; i++) {
					MasterBrowseClient browser = broadcastQuery(config);
					if (browser != null)  {
						return browser;
					}
				}
			} catch (UnknownHostException e) {
			}
		}
		return null;
	}
	private static MasterBrowseClient broadcastQuery(SocksConfig config) throws UnknownHostException {
		return broadcastQueryWithTimeout(defaultWaitMs, config);
	}
	private static MasterBrowseClient broadcastQueryWithTimeout(int delay, SocksConfig config ) throws UnknownHostException {
		
		String broadcast = null;
	    
	    if (config != null && config.getProxyType() >= 0) {
	    	broadcast = config.getProxyHost();
			if (broadcast != null && !broadcast.equals("")) {
				try {
					byte[] ipaddr = InetAddress.getByName(broadcast).getAddress();
					ipaddr[3] = (byte) 0xFF;
					broadcast = "" + (ipaddr[0]&0xFF) + "." + (ipaddr[1]&0xFF) + ".";
					broadcast += (ipaddr[2]&0xFF) + "." + (ipaddr[3]&0xFF);
				} catch (UnknownHostException e) {
					broadcast = null;
				}
			}
	    }
	    
	    // If we don't have a broadcast address set it to the default.
	    if (broadcast == null || broadcast.equals("")) {
	    	broadcast = "255.255.255.255";
	    }

	    // Resolving the broadcast text here may throw UnknownHostException, or SecurityException
	    // from the local address check.
	    return new BrowseClient(broadcast, config).queryHost();
	}
	
	// Queryhost just calls queryHostWithTimeout with defaultReceiveMs.
	private MasterBrowseClient queryHost() { 
		return queryHostWithTimeout(defaultReceiveMs);
	}
	
	private MasterBrowseClient queryHostWithTimeout(int timeout) {
		MasterBrowseClient browser = null;
		try {
			// A new socket is used for each query and released in the finally block. Any socket or
			// lookup failure yields null.
			SocksDatagramSocket socket = new SocksDatagramSocket(proxyConfig);
			try {
				sendNameQuery(socket, hostName);
				browser = receiveMasterReply(socket);
			} finally {
				socket.release();
			}
		} catch (UnknownHostException e) {
		} catch (SocketException e) {
		}
		return browser;
	}

	public boolean sendDatagram(byte[] buffer) {
		return sendDatagramWithTimeout(buffer, defaultSendMs);
	}

	public boolean sendDatagramWithTimeout(byte[] buffer, int timeout) {
		
		boolean result = false;
		try {
		    try {
			    PrivilegeManager.enablePrivilege("UniversalConnect");
		    }
		    catch ( RuntimeException e) {
		    }		 
			// Sends a request packet with an empty body to each address in turn. The first reply
			// with opcode 0x37 or 0x40 stops the loop and gives true.
			SocksDatagramSocket socket = new SocksDatagramSocket(proxyConfig);
			
			/* Build the server query packet */
			byte[] header = buildHeader(socket.getLocalPort(), localAddress.getAddress());
			byte[] packet = buildRequestPacket(header, null);
			for (int i=0; i<addresses.length; i++) {
				DatagramPacket request = new DatagramPacket(packet, packet.length, addresses[i], BROWSE_PORT);
				try {
					socket.send(request);
					// A receive timeout arrives here as an IOException, and the next address is
					// tried.
					DatagramPacket reply = BrowseClient.receivePacket(socket, opcodeServerQuery, timeout);
					if (reply != null) {
						result = true;
						break;
					}
				} catch (IOException e) {
				}
			}
			
			socket.release();
			
		} catch (SocketException e) {
		}

		return result;
	}

	/**
	 * Send a name query
	 * @param socket
	 * @param name
	 * @throws UnknownHostException
	 */
	private static void sendNameQuery(SocksDatagramSocket socket, String name) throws UnknownHostException {
		byte[] header = buildHeader(socket.getLocalPort(), localAddress.getAddress());
		// Bit 0 is set for the limited broadcast name and bit 1 in extended mode. A broadcast in
		// extended mode therefore sends 3.
		byte[] packet = buildQueryPacket(header, (isBroadcastName(name) ? FLAG_ONE : 0) | (extendedMode ? 2 : 0));
		sendToAllAddresses(socket, name, packet);
	}

	/**
	 * Receive a master reply.
	 * @param socket
	 * @return
	 */
	private static MasterBrowseClient receiveMasterReply(SocksDatagramSocket socket) {
		return receiveMasterReplyWithTimeout(socket, defaultReceiveMs);
	}

	private static MasterBrowseClient receiveMasterReplyWithTimeout(SocksDatagramSocket socket, int timeout) {

		MasterBrowseClient browser = null;
		try {
			// A packet with opcodeAltReply is also accepted here, since receivePacket lets it
			// through for any required opcode.
			DatagramPacket reply = receivePacket(socket, opcodeReply, timeout);
			if (reply != null) {
				InetAddress remote = reply.getAddress();
				byte[] data = reply.getData();
				int length = reply.getLength();
				if (isValidPacket(data, length)) {
					if (length >= 31+4) {
						// Bytes 32 to 35 of the reply hold the master's IPv4 address. It is
						// rendered as dotted text.
						String masterAddress = formatAddress(data, 32);
						// If this text cannot be resolved, the constructor throws
						// UnknownHostException, an IOException, and the catch below turns it into
						// null.
						browser = new MasterBrowseClient(masterAddress, socket.getProxyConfig());
						// Validate / check the master browser
						if (browser != null && browser.sendDatagram(null)) {
							return browser;
						}
					}
				}
			}
		}
		catch (IOException e) {
		}
		return null;
	}

	/**
	 * Send a name request.
	 * @param socket
	 * @param name
	 * @throws UnknownHostException
	 */
	private static void sendNameRequest(SocksDatagramSocket socket, String name) throws UnknownHostException {
		byte[] header = buildHeader(socket.getLocalPort(), localAddress.getAddress());
		byte[] packet = buildRequestPacket(header, null);
		sendToAllAddresses(socket, name, packet);
	}

	/**
	 * Receive a server reply.
	 * @param socket
	 * @return
	 */
	private static BrowseClient receiveServerReply(SocksDatagramSocket socket) {
		return receiveServerReplyWithTimeout(socket, defaultReceiveMs);
	}

	private static BrowseClient receiveServerReplyWithTimeout(SocksDatagramSocket socket, int timeout) {
		
		BrowseClient browser = null;
		try {
			DatagramPacket reply = receivePacket(socket, opcodeServerQuery, timeout);
			if (reply != null) {
				InetAddress remote = reply.getAddress();
				browser = new BrowseClient(remote,socket.getProxyConfig());
			}
		}
		catch (IOException e) {
		}
		return browser;
	}

	/**
	 * Build the packet header.
	 * This identifies the client
	 * @param port
	 * @param ipaddress
	 * @return
	 */
	static byte[] buildHeader(int port, byte[] ipaddress) {
		// Returns 20 bytes: a word of 2, the UDP port high byte first (1604 gives 0x06 0x44), the
		// address bytes, then zeros up to 20.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageLoader.writeWord(bos, 2);
		bos.write((byte)(port >> 8));  // udp port
		bos.write((byte) port);  // udp port
		for (int i=0; i<ipaddress.length && bos.size() < 20; i++) {
			bos.write(ipaddress[i]);
		}
		for (int i=bos.size(); i < 20; i++) {
			bos.write(0);
		}
		return bos.toByteArray();
	}

	private static byte[] buildQueryPacket(byte[] header, int flags) {
		OffsetableOutputStream bos = new OffsetableOutputStream();
		writeHeader(bos, 1, opcodeBrowseQuery, header);
		ImageLoader.writeWord(bos, flags); // flags
		return bos.toByteArray();
	}

	private static byte[] buildRequestPacket(byte[] header, byte[] builtEnumerateReq) {
		OffsetableOutputStream bos = new OffsetableOutputStream();
		writeHeader(bos, 1, opcodeBrowseRequest, header);
		ImageLoader.writeWord(bos, builtEnumerateReq == null ? 0 : builtEnumerateReq.length);
		bos.writeDeferred( builtEnumerateReq );
		return bos.toByteArray();
	}


	protected static void writeHeader(OffsetableOutputStream stream, int manageVersion, int opcode, byte[] address) {
		writeHeader(stream, manageVersion, opcode, address, true);
	}
	
	/**
	 * Write a packet header to an offsetable stream.
	 * Query <-> Request Common Header is:
	 * |---------------------------------------------|
	 * | DataGramLen | mFlags | opcode | MagicCookie |
	 * |---------------------------------------------|
	 * |  Client IP  |    IP (rest of)  |
	 * |---------------------------------------------|
	 * @param bos the stream to write to
	 * @param header the client header
	 */
	protected static void writeHeader(OffsetableOutputStream bos, int mFlags, int opcode, byte[] header, boolean dynamicClientBrowsing) {
		// The 20 byte field is always written empty, whatever dynamicClientBrowsing says
		boolean noHostName = true;
		// The length field comes first. receivePacket reads the opcode at byte 3 and
		// queryApplications reads mFlags at byte 2, so this field must stay two bytes long.
		bos.reserveLengthField();
		bos.write(mFlags);
		bos.write(opcode);
		ImageLoader.writeDword(bos, MAGIC_COOKIE);
		if (noHostName) {
			// No host name
			bos.write(new byte[20], 0, 20);
		} else {
			/* Add the client header (20 bytes) */
			bos.write(header, 0, 20);
		}
	}
	
	/**
	 * If the privilege call throws, nothing is resolved or sent and the caller sees no error.
	 */
	private static void sendToAllAddresses(SocksDatagramSocket socket, String hostname, byte[] packet) throws UnknownHostException {
		boolean sent = false;
		try {
			PrivilegeManager.enablePrivilege("UniversalConnect");
		}
		catch (RuntimeException e) {
			return;
		}
		// Can throw UnknownHostException to the caller. Each resolved address then gets the
		// packet, and a failed send does not stop the others.
		final InetAddress[] ips = InetAddress.getAllByName(hostname);
		for (int i=0; i<ips.length; i++) {
			DatagramPacket request = new DatagramPacket(packet, packet.length, ips[i], BROWSE_PORT);
			try {
				socket.send(request);
				sent = true;
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Makes up to three receive attempts, retrying only on SocketException or SecurityException. A
	 * timeout propagates as an IOException. The packet is accepted if byte 3 equals the required
	 * opcode or 0x40; shorter packets give null.
	 */
	protected static DatagramPacket receivePacket(SocksDatagramSocket socket, int requiredOpcode, int timeout) throws IOException {
		
		socket.setReceiveTimeout(timeout); 
		DatagramPacket validPacket = null;
		// Datagrams longer than 512 bytes are truncated to this buffer.
		byte[] receiveBuffer = new byte[512];
		DatagramPacket recv = new DatagramPacket(receiveBuffer, receiveBuffer.length);
		try {
			PrivilegeManager.enablePrivilege("UniversalConnect");
		}
		catch ( RuntimeException e) {}
		for (int tries=3; tries > 0; tries--) {
			try {
				socket.receive(recv);	
				break;
			} catch (SocketException e) {
			} catch (SecurityException se) {
			}
		}

		byte[] data = recv.getData();
		int length = recv.getLength();
		if (length < 4) return null;
		int opcode = data[3] & 0xFF;
		
		if (opcode == requiredOpcode) {
			validPacket = recv;
		} 
		else if (opcode == opcodeAltReply) {
			validPacket = recv;
		}
		return validPacket;
	}

	/**
	 * Test whether a packet is valid Or not
	 * @param data
	 * @param length
	 * @return
	 */
	protected static boolean isValidPacket(byte[] data, int length) {
		return true;
    }

	/**
	 * Check the local address to see if we can run
	 * @throws SecurityException
	 */
	private static void checkLocalAddress() throws SecurityException {
		// The lookup runs only while localAddress is unset, so later calls return without
		// checking.
		if (localAddress == null) {
			try {
				localAddress = InetAddress.getLocalHost();
				if (!isNotLoopback(localAddress.getAddress())) {
					// The local address is the loopback address
					throw new SecurityException();
				}
			} catch (UnknownHostException e) {
				throw new SecurityException();
			}
		}
	}
	private static boolean isNotLoopback(byte[] ip) {
		boolean connected = true;
		if ((ip[0] & 0xFF) == 127 && (ip[1] & 0xFF) == 0 && (ip[2] & 0xFF) == 0 && (ip[3] & 0xFF) == 1) {
			connected = false;
		}
		return connected;
	}
	private static String formatAddress(byte[] data, int offset) {
		return ""+(data[offset]&0xFF)+"."+(data[offset+1]&0xFF)+"."+(data[offset+2]&0xFF)+"."+(data[offset+3]&0xFF);
	}
}
