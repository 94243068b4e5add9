package com.pelvaro.client.browse;

import com.pelvaro.client.OffsetableOutputStream;
import com.pelvaro.client.ImageLoader;
import com.pelvaro.client.module.td.SOCKS.SocksConfig;
import com.pelvaro.client.module.td.SOCKS.SocksDatagramSocket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;

import netscape.security.PrivilegeManager;

/**
 * This class specializes the BrowseClient to fine tune its behaviour as that of a Master Browse Client.
 */

public class MasterBrowseClient extends BrowseClient {

	private static final String masterLogPrefix = "MasterBrowser>      ";
	 /**
     * A default timeout  in milli seconds for application browsing to end 
     */
	static final int defaultListTimeout = 1000;
	/**
     * A default timeout  in milli seconds for list lookup to end 
     */
	static final int defaultLookupTimeout = 1000;
	
	/**
	 *  Get the list of applications that are served by the listed hosts identified as servers.
	 */
	private static final int opcodeEnumRequest 		= 	0x32;
	/**
	 * The master reply in response to the request opcodeEnumRequest
	 */
	private static final int opcodeEnumReply 		=  0x33;
	/**
	 * Request to get the network address of a specific host.
	 */
	private static final int opcodeAddressRequest 		=  0x34;
	/**
	 * Reply to the earlier   opcodeAddressRequest request.
	 */
	private static final int opcodeAddressReply 		=   0x35;

	public  static final int SERVER_TYPE_0 = 0x00000000;
	public  static final int SERVER_TYPE_1 = 0x00000001;
	public  static final int SERVER_TYPE_2 = 0x00000002;
	public  static final int SERVER_TYPE_3 = 0x00000003;
	public  static final int SERVER_TYPE_4 = 0x00000004;
	public  static final int SERVER_TYPE_5 = 0x00000005;
	
	public  static final int SERVER_TYPE_6 = 0x00000006;
	public  static final int SERVER_TYPE_7 = 0x00000007;
	public  static final int SERVER_TYPE_8 = 0x00000008;
	
	public  static final int SERVER_TYPE_9 = 0x00000009;
	public  static final int SERVER_TYPE_10 = 0x0000000a;
	public  static final int SERVER_TYPE_11 = 0x0000000b;
	public  static final int SERVER_TYPE_12 = 0x0000000c;
	
	public  static final int SERVER_TYPE_13 = 0x0000000d;
	public  static final int SERVER_TYPE_14 = 0x0000000e;
	
	public  static final int FLAG_BIT_1 = 0x00000001;
	public  static final int FLAG_BIT_2 = 0x00000002;
	public  static final int FLAG_BIT_4 = 0x00000004;
	public  static final int FLAG_BIT_8 = 0x00000008;
	public  static final int FLAG_BIT_16 = 0x00000010;
	public  static final int FLAG_BIT_32 = 0x00000020;
	public  static final int FLAG_BIT_64 = 0x00000040;
	public  static final int FLAG_BIT_128 = 0x00000080;
	public  static final int FLAG_BIT_256 = 0x00000100;
	public  static final int FLAG_BIT_512 = 0x00000200;

	public  static final byte ATTR_BYTE_0 = 0x00;
	public  static final byte ATTR_BYTE_1 = 0x01;

	public  static final byte KIND_BYTE_0 = 0x00;
	public  static final byte KIND_BYTE_1 = 0x01;
	public  static final byte KIND_BYTE_2 = 0x02;

	public  static final short STATE_SHORT_0 = 0x0000;
	public  static final short STATE_SHORT_1 = 0x0001;
	public  static final short STATE_SHORT_2 = 0x0002;
	public  static final short STATE_SHORT_4 = 0x0004; 
	public  static final short STATE_SHORT_8 = 0x0008;
	public  static final short STATE_SHORT_16 = 0x0010;
	public  static final short STATE_SHORT_32 = 0x0020;
	public  static final short STATE_SHORT_64 = 0x0040;
	public  static final short STATE_SHORT_128 = 0x0080;
	public  static final short STATE_SHORT_256 = 0x0100;
	public  static final short STATE_SHORT_512 = 0x0200;
	public  static final short STATE_SHORT_1024 = 0x0400;
	public  static final short STATE_SHORT_2048 = 0x0800;
	public  static final short STATE_SHORT_4096 = 0x1000;


	
	public  static final byte VERSION_BYTE = 0x03;
	/**
	 * The superclass keeps its proxyConfig private, so this class holds its own copy of the same
	 * config.
	 */
	SocksConfig proxyConfig2 = null;
	
	MasterBrowseClient(String name, SocksConfig config) throws UnknownHostException {
		super(name, config);
		proxyConfig2 = config;
	}
	
	MasterBrowseClient(InetAddress address, SocksConfig config) {
		super(address, config);
		proxyConfig2 = config;
	}
	
	public String getHostName2() {
		// getHostName may do a reverse lookup of the first address, and that lookup can block.
		return addresses[0].getHostName();
	}
	
	/**
	 * Get the listed applications from this Browser, Served by the specified server types
	 * @param serverType
	 * @return
	 */
	public String[] queryApplications(int serverType, int flags) {
		return queryApplicationsWithTimeout(serverType, flags, ATTR_BYTE_0, KIND_BYTE_0, STATE_SHORT_0, defaultListTimeout);
	}
	
	public String[] queryApplicationsWithFlags(int serverType, int flags, byte attribute, byte kind, short state) {
		return queryApplicationsWithTimeout(serverType, flags, attribute, kind, state, defaultListTimeout);
	}
	
	/**
	 * Get a list of Citrix applications published by this MasterBrowser Server.
	 * @param serverType
	 * @param flags
	 * @param timeout
	 * @return
	 */
	public String[] queryApplicationsWithTimeout(int serverType, int flags, byte attribute, byte kind, short stateFlag, int timeout) {
		// Names from every reply packet and every address are appended in arrival order. If
		// several addresses answer, the same name can appear more than once.
		Vector applications = new Vector();
		try {
			PrivilegeManager.enablePrivilege("UniversalConnect");
		}
		
		catch ( RuntimeException e) {}		 

		try {
			SocksDatagramSocket socket = new SocksDatagramSocket(proxyConfig2);

			/* build the enumerate request packet */
			byte[] enumerateReq = buildEnumPacket(buildHeader(socket.getLocalPort(), localAddress.getAddress()), serverType, flags, attribute, kind, stateFlag, 1, 1252);
			// Each address gets the request, and then reply packets are read until one has bit 0
			// of its flag word (bytes 30 and 31) set.
			for (int i=0; i<addresses.length; i++) {
				DatagramPacket request = new DatagramPacket(enumerateReq, enumerateReq.length, addresses[i], BROWSE_PORT);
				try {
					socket.send(request);
					boolean applicationListEntryDone = false;
					do {
						DatagramPacket reply = receivePacket(socket, opcodeEnumReply, timeout);
						// A timeout, a short packet or a wrong opcode ends reading for this
						// address, even if the list is not complete.
						if (reply == null) {
							break;
						}
						if (reply != null) { /* process packet if there is reply */
							byte[] data = reply.getData();
							int length = reply.getLength();
							// A packet shorter than 36 bytes is skipped. The loop keeps waiting,
							// because the done flag stays false.
							if (isValidPacket(data, length) && length >= 36) {
								int browserVersion = data[2] & 0xFF;
								int flag = readInt16( data, 30);
								int position = 32;
								applicationListEntryDone = (flag & 0x01) != 0;
								// Bytes 32 and 33 hold the name count. Bytes 34 and 35 hold the
								// offset of the first name.
								int nApps = readInt16(data, position);
								/* get available apps */
								int appArrayPosition = readInt16(data, position+2);
								// Record no of previous apps in case we need
								// to list two sets of applications.
								int previousAppCount = applications.size();
								position = appArrayPosition;
								// Parsing of this packet stops once a name has no two-byte zero
								// terminator before the packet length. The truncated name is
								// dropped.
								for (int j=0; j<nApps && position >= 0 && hasUnicodeTerminator(data, position, length); j++) {
									/* get list of available app names */
									applications.addElement(ImageLoader.readUnicodeString(data, position));
									// Advances by two bytes per character plus the terminator. For
									// example, "Calc" moves 10 bytes.
									position += (((String)applications.elementAt(previousAppCount + j)).length() + 1) * 2;
								}
								if (browserVersion >= 2 && length >= 40) {
									/* get available folder names */
									int nFolders = readInt16(data, 36);
									int folderArrayPosition = readInt16(data, 38);
								}
							}
						}
					}
					while (!applicationListEntryDone);
				} catch (IOException e) {
				}
			}
			
			socket.release();
			
		} catch (SocketException e) {
		}

		String[] list = new String[applications.size()];
		applications.copyInto(list);
		return list;
	}

	/**
	 * The header uses mFlags 2 and is followed by four words: server type, object flags, version
	 * and code page.
	 */
	static byte[] buildEnumPacket(byte[] header, int serverType, int flags, byte attribute, byte kind, short state, int version, int codePage) {
		OffsetableOutputStream bos = new OffsetableOutputStream();
		writeHeader(bos, 2, opcodeEnumRequest, header, extendedMode);
		ImageLoader.writeWord(bos, serverType); // Server Type
		ImageLoader.writeWord(bos, flags); // Object flags.  These flags are a bitmask of what the client would like to exclude from the browse.
		ImageLoader.writeWord(bos, version); // Version.  The protocol version supported by the client.
		ImageLoader.writeWord(bos, codePage); // UniCode Codepage.  The Unicode codepage being used by the client.
		return bos.toByteArray();
	}

	/**
	 * Send a server info request
	 * @param name
	 * @param nameServerUnicode
	 * @param rawData
	 * @return
	 */
	public byte[] queryServerInfo(String name, int nameServerUnicode, byte[] rawData) {
		return queryServerInfoWithTimeout(name, nameServerUnicode, rawData, defaultLookupTimeout);
	}

	public byte[] queryServerInfoWithTimeout(String name, int nameServerUnicode, byte[] rawData, int timeout) {
		byte[] replyData = null;
		try {
			SocksDatagramSocket socket = new SocksDatagramSocket(proxyConfig2);

			/* build the address request packet */
			byte[] addressReq = buildServerInfoPacket(buildHeader(socket.getLocalPort(), localAddress.getAddress()), name, nameServerUnicode, rawData, 1, 1252);
			// Every valid reply replaces the previous one, so the reply from the last address that
			// answers is returned. Null is returned if none answers.
			for (int i=0; i<addresses.length; i++) {
				DatagramPacket request = new DatagramPacket(addressReq, addressReq.length, addresses[i], BROWSE_PORT);
				try {
					socket.send(request);
					DatagramPacket reply = receivePacket(socket, opcodeAddressReply, timeout);
					if (reply != null) { /* process reply packet */
						byte[] data = reply.getData();
						int length = reply.getLength();
						if (isValidPacket(data, length)) {
							// The copy is cut to the reply length, because the receive buffer is
							// 512 bytes.
							replyData = new byte[length];
							System.arraycopy(data, 0, replyData, 0, replyData.length);
						}
					}
				} catch (IOException e) {
				}
			}

			socket.release();

		} catch (SocketException e) {
		}
		return replyData;
	}

	/**
	 * Resolve an Application name down to an IP address
	 * @param applicationName
	 * @return
	 */
	public String resolveAddress(String applicationName, String clientIP) {
		String address = null; 
		int nameServerUnicode = 2;
		byte[] rawData = null;
		if (clientIP != null) {
			rawData = encodeUnicodeString( clientIP );
		}

		byte[] info = null;

		if(!extendedMode ){
			info = queryServerInfo(applicationName, nameServerUnicode, rawData);
		}else{
			info = queryServerInfo(applicationName, 11, rawData);
		}

		// At least 34 bytes are needed to read the entry offset at bytes 32 and 33. Bytes 28 and
		// 29 hold the server type.
		if (info != null && info.length >= 34) {
			int pos = 0;
			int codePage = 1252;
			int browserVersion = info[2] & 0xFF;
			int serverType = (info[28] & 0xFF) | ((info[29] & 0xFF) << 8);
			int entriesPosition = (info[32] & 0xFF) | ((info[33] & 0xFF) << 8);
			int entriesSize = 0;
			int entriesNumber = 0;
			// The entry size and count at bytes 34 to 37 are read only for version 2 or later with
			// at least 38 bytes.
			if (browserVersion >= 2 && info.length >= 38) {
				entriesSize = (info[34] & 0xFF) | ((info[35] & 0xFF) << 8);
				entriesNumber = (info[36] & 0xFF) | ((info[37] & 0xFF) << 8);
			}
			for (int i=0; i<1; i++) { /* only the first entry is read */
				entriesPosition+=pos;
				// An address is produced only for server types 2, 10 and 11, and only when the
				// whole 12-byte entry fits. An offset of 40 reads bytes 48 to 51.
				if ((serverType == 2 || serverType == 10 || serverType == 11)
						&& entriesPosition >= 0 && entriesPosition + 12 <= info.length) {
					address = ""+
						(info[entriesPosition+8]&0xFF)+"."+
						(info[entriesPosition+9]&0xFF)+"."+
						(info[entriesPosition+10]&0xFF)+"."+
						(info[entriesPosition+11]&0xFF);
				}
			}
		}
		return address;
	}
	/**
	 * Encode a string as two bytes per character, low byte first, followed by a
	 * two byte terminator.
	 */
	static byte[] encodeUnicodeString(String parameterString) {
		OffsetableOutputStream bos = new OffsetableOutputStream();
		ImageLoader.writeWord(bos, 1); // Client Info Type
		byte[] data = new byte[(parameterString.length()+1)*2];
		for (int i=0; i<parameterString.length();i++) {
			data[2*i] = (byte) parameterString.charAt(i);
			data[2*i+1] = (byte) (parameterString.charAt(i)>>8); /* high byte */
		}
		data[data.length-2] = 0;
		data[data.length-1] = 0;
		bos.writeDeferred( data );
		return bos.toByteArray();
	}
	
	/**
	 * The header uses mFlags 3. The fields follow in this order: name, Unicode flag word, client
	 * data, version, code page.
	 */
	static byte[] buildServerInfoPacket(byte[] header, String serverName, int nameServerUnicode, byte[] rawData, int version, int codePage) {
		OffsetableOutputStream bos = new OffsetableOutputStream();
		writeHeader(bos, 3, opcodeAddressRequest, header, extendedMode);
		// Server Name, String
		byte[] data = new byte[(serverName.length()+1)*2];
		for (int i=0; i<serverName.length();i++) {
			data[2*i] = (byte) serverName.charAt(i);
			data[2*i+1] = (byte) (serverName.charAt(i)>>8); /* high byte */
		}
		data[data.length-2] = 0;
		data[data.length-1] = 0;
		bos.writeDeferred( data );
		// Unicode Server Name flag.
		ImageLoader.writeWord(bos, nameServerUnicode);
		// Raw Data from the client, holding the client address if present.
		bos.writeDeferred(rawData);
		// Version.  The protocol version supported by the client.
		ImageLoader.writeWord(bos, version);
		// UniCode Codepage.  The Unicode codepage being used by the client.
		ImageLoader.writeWord(bos, codePage);
		return bos.toByteArray();
	}

	public static int readInt16(byte[] data, int offset) {
		// Unsigned little-endian, from 0 to 65535. For example, 2C 01 gives 300. offset+1 must be
		// inside data.
		return (data[offset] & 0xFF) | ((data[offset+1] & 0xFF) << 8);
	}

	private static boolean hasUnicodeTerminator(byte[] data, int position, int length) {
		// Steps in pairs starting from position and never reads at or past length. Returns true at
		// the first 00 00 pair.
		for (int i = position; i + 1 < length; i += 2) {
			if (data[i] == 0 && data[i+1] == 0) {
				return true;
			}
		}
		return false;
	}
	

}
