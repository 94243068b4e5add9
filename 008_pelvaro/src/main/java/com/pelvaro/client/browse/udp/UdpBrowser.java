package com.pelvaro.client.browse.udp;

import com.pelvaro.client.ClientSettingKeys;
import com.pelvaro.client.Environment;
import com.pelvaro.client.Platform;
import com.pelvaro.client.StringUtil;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.IcaProfileUtils;
import com.pelvaro.client.io.net.ip.ProxyContext;
import com.pelvaro.client.io.net.ip.UdpProxySocket;
import com.pelvaro.client.util.PatchableByteStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.StringTokenizer;

/**
 * UDP network browser.
 * A browser is associated with one host or broadcast address and sends its
 * requests to the browser port of every address that name resolves to.
 */
public class UdpBrowser implements ClientSettingKeys

{

  /**
   * Source of the 20 filler bytes written after the magic number in every header.
   */
  static final byte[] PADDING = new byte[20];
  static final int MAX_TIMEOUT_MS = 10000;
  static final int SHORT_TIMEOUT_MS = 1000;
  static final int RETRY_TIMEOUT_MS = 1000;
  static final int ACK_TIMEOUT_MS = 1000;
  static final int RETRY_COUNT = 4;
  static final int HEADER_VERSION = 1;
  static final int OP_SERVER_QUERY = 0x30;
  static final int OP_SERVER_RESPONSE = 0x31;
  static final int OP_SUBNET_QUERY = 0x36;
  static final int OP_SUBNET_RESPONSE = 0x37;
  static final int OP_ADDRESS_QUERY = 0x38;
  static final int OP_ADDRESS_RESPONSE = 0x39;
  static final int OP_CLIENT_HOST = 0x3A;
  /**
   * Datagrams longer than this are truncated on receipt.
   */
  static final int BUFFER_SIZE = 512; // max browser UDP message length
  // browser UDP port
  static final int BROWSER_PORT = 1604;
  static final int MAGIC_COOKIE = 0xe3a8fd02;
  /**
   * Static, so it applies to every browser. When set, every later query carries option bit 0x02.
   */
  protected static boolean broadcastFlag = false;
  private String hostName;
  // address list from DNS
  protected InetAddress[] addresses;
  /**
   * The socket factory used by this browser
   */
  private ProxyContext socketFactory;
  // socket for UDP connections
  private UdpProxySocket udpSocket;
  // number of configured addresses handled as one group
  private static final int ITEMS_PER_GROUP = 5;
  /**
   * Marks an unused address slot. An entry equal to it (or null) at the start of a group triggers
   * a broadcast.
   */
  private static final String EMPTY_HOST_MARKER = "-----";

  /**
   * Prepares host discovery (possibly broadcasting).
   *
   * @param ip        host name or IP address.
   * @param udpSocket socket ready for traffic.
   */

  protected UdpBrowser(String ip, UdpProxySocket udpSocket)
          throws java.net.UnknownHostException {
    // Throws UnknownHostException if the name does not resolve, before the socket is stored.
    resolveHost(ip);
    this.udpSocket = udpSocket;
    // Keeping the factory lets getSocket build a new socket after close().
    socketFactory = this.udpSocket.getConfig();
  }

  /**
   * Uses an already resolved address, so no DNS lookup is done.
   */
  private UdpBrowser(InetAddress addr, UdpProxySocket udpSocket) {
    hostName = addr.toString();
    addresses = new InetAddress[] { addr };
    this.udpSocket = udpSocket;
    socketFactory = this.udpSocket.getConfig();
  }

  // fill in hostName and addresses
  private void resolveHost(String ip)
          throws java.net.UnknownHostException {
    hostName = ip;
    if (Platform.needsLegacyWorkaround() && !Environment.hasPrivileges()) {
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
    }
    addresses = java.net.InetAddress.getAllByName(ip);
  }

  /**
   * End the session.
   */
  public void close() {
    if (udpSocket != null) {
      udpSocket.close();
      udpSocket = null;
    }
  }

  UdpProxySocket getSocket()
          throws java.net.SocketException {
    // Lazily recreates the socket after close(), using the same factory.
    if (udpSocket == null) {
      if (Platform.needsLegacyWorkaround() && !Environment.hasPrivileges()) {
        netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
      }
      udpSocket = new UdpProxySocket(socketFactory);
    }
    return udpSocket;
  }

  /**
   * Returns the host name or IP address of this browser.
   */
  public String toString() {
    return hostName;
  }

  private static boolean isBroadcastAddress(InetAddress addr) {
    byte[] addrBytes = addr.getAddress();
    return addrBytes[0] == (byte)0xFF && addrBytes[1] == (byte)0xFF &&
            addrBytes[2] == (byte)0xFF && addrBytes[3] == (byte)0xFF;
  }

  private static boolean isBroadcastString(String addr) {
    // Surrounding blanks are ignored. Subnet broadcasts such as x.x.x.255 do not match.
    return "255.255.255.255".equals(addr.trim());
  }

  // in the combination, only the first can indicate broadcast
  private boolean isBroadcast() {
    return isBroadcastAddress(addresses[0]);
  }

  /**
   * Sets the timeout to 10 seconds.
   */
  public void broadcastBrowse() {
    setTimeout(MAX_TIMEOUT_MS);
  }

  /**
   * Sets the timeout when waiting for browser responses (milliseconds).
   * Currently has no effect.
   */
  public void setTimeout(int milliseconds) {
  }

  /**
   * The response data received from the server; currently always null.
   */
  public byte[] getResponseData() {
    return null;
  }

  /**
   * Frees any resources; currently does nothing.
   */
  public void release() {
  }

  /**
   * Sets broadcast property.
   */
  public static final void setBroadcastFlag(boolean broadcast) {
    broadcastFlag = broadcast;
  }

  /**
   * Utility method to read TcpBrowserAddress values from the specified profile
   * Will return null if no addresses.
   */
  public static final String[] getTcpBrowserAddresses(IcaProfile profile) {
    // Same three-step lookup as the HTTP addresses, ending in the global "tcp/ip" section. At most
    // 15 entries are read.
    String[] tcpBrowserAddresses = IcaProfileUtils.readNumberedValues(profile, "TcpBrowserAddress", 15);

    if (tcpBrowserAddresses == null) {
      tcpBrowserAddresses = IcaProfileUtils.readIndexedStrings(profile, "user", "WFClient", "TcpBrowserAddress", 15);
    }
    if (tcpBrowserAddresses == null) {
      tcpBrowserAddresses = IcaProfileUtils.readIndexedStrings(profile, "global", "tcp/ip", "TcpBrowserAddress", 15);
    }
    return tcpBrowserAddresses;
  }

  /**
   * Finds the first available browser address.
   *
   * @param addresses the list of addresses to attempt in the selection order.
   * @param factory   the factory to use for creating sockets (may be null).
   * @return a response from a valid browser, or null if none was found.
   */
  public static BrowseResponse findBrowser(String[] addresses, ProxyContext factory) {
    // If the socket cannot be created (SocketException or SecurityException), no browsing is
    // attempted and null is returned.
    UdpProxySocket network = null;
    if (Platform.needsLegacyWorkaround() && !Environment.hasPrivileges()) {
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
    }
    try {
      network = new UdpProxySocket(factory);
    } catch (java.net.SocketException exPrivilege) {
      return null; // no network access possible at all
    } catch (SecurityException exPrivilege) {
      return null; // no network access possible at all
    }
    BrowseResponse response = null;
    try {
      response = browseAddresses(addresses, network);
    } finally {
      // The socket stays open only when a response was found, because the response was built on
      // it. In every other case, including an exception, it is closed here.
      if (response == null && network != null) {
        network.close();
      }
    }
    return response;
  }

  private static boolean isEmptyAddress(String addrStr) {
    return (addrStr == null || addrStr.equals(EMPTY_HOST_MARKER));
  }

  /**
   * Attempts to find a browser within the address range.
   * Queries are sent to groups of up to five addresses at a time.
   * An empty address entry triggers a broadcast; a broadcast is also tried
   * at the end if none was done and no browser answered.
   */
  private static BrowseResponse browseAddresses(String[] addresses, UdpProxySocket network) {
    BrowseResponse response = null;
    boolean triedDefault = false;

    if (addresses != null && addresses.length > 0) {
      // Addresses are handled in groups of ITEMS_PER_GROUP. For example, 12 entries give groups
      // starting at 0, 5 and 10, and the last group has 2 entries.
      for (int i = 0; i < addresses.length && response == null; i += ITEMS_PER_GROUP) {
        // Only a group's first entry decides whether it broadcasts. At most one default broadcast
        // happens across all groups.
        if (isEmptyAddress(addresses[i])) {
          if (!triedDefault) {
            response = browseWithDefault(network);
            triedDefault = true;
          }
          continue;
        }
        // A group is resent up to RETRY_COUNT (4) times, each followed by one wait, until a
        // response arrives.
        for (int k = 0; k < RETRY_COUNT && response == null; k++) {
          int max = Math.min(addresses.length, i + ITEMS_PER_GROUP);
          int good = 0;
          int bad = 0;
          // Stops at the first empty entry, so entries after a "-----" in the same group are never
          // queried.
          for (int j = i; j < max && !isEmptyAddress(addresses[j]); j++) {
            // One entry may list several hosts separated by commas. For example, "a, b" queries
            // "a" and "b".
            StringTokenizer tokenizer = new StringTokenizer(addresses[j], ",");
            while (tokenizer.hasMoreTokens()) {
              String name = tokenizer.nextToken().trim();
              try {
                // Counted before sending, so every attempt adds to good. bad < good therefore
                // means at least one send did not throw.
                good++;
                sendToHost(network, name);
              } catch (java.net.UnknownHostException ex) {
                bad++;
              } catch (IOException ex2) {
                bad++;
              }
            }
          }
          // wait for a response only if at least one query went out
          if (bad < good) {
            response = receiveDefault(network);
          }

        }
      }
    }
    // Also reached when the address list is null or empty. In that case broadcasting is the only
    // attempt.
    if (response == null && !triedDefault) {
      response = browseWithDefault(network);
    }

    return response;
  }

  /**
   * Broadcasts with the default timeout.
   */
  private static BrowseResponse browseWithDefault(UdpProxySocket socket) {
    return browseWithRetries(socket, SHORT_TIMEOUT_MS);
  }

  /**
   * Makes up to RETRY_COUNT broadcasts, each with a fresh UdpBrowser sharing the given socket and
   * waiting SHORT_TIMEOUT_MS. An unresolvable broadcast address ends all retries.
   */
  private static BrowseResponse browseWithRetries(UdpProxySocket socket, int timeout) {
    // broadcast
    String addresses = socket.getBroadcastAddress();
    BrowseResponse response = null;
    try {
      for (int k = 0; k < RETRY_COUNT && response == null; k++) {
        UdpBrowser broadcast = new UdpBrowser(addresses, socket);
        response = broadcast.browseDefaultTimeout();
      }
    } catch (java.net.UnknownHostException ex) {
      // give up, ignore
    }
    return response;
  }

  private BrowseResponse browseDefaultTimeout() {
    return browseWithTimeout(SHORT_TIMEOUT_MS);
  }

  private BrowseResponse browseWithTimeout(int timeout) {
    try {
      // Ensures udpSocket is non-null before it is used below.
      getSocket();
    } catch (java.net.SocketException ex) {
      return null;
    }
    BrowseResponse response = null;
    try {
      // Any send or receive failure leaves the response null.
      sendToHost(udpSocket, hostName);
      response = receiveResponse(udpSocket, timeout);
    } catch (java.net.UnknownHostException ex) {
    } catch (java.net.SocketException ex) {
    } catch (IOException fatal) {
    }
    return response;
  }

  /**
   * Sends a subnet query and waits for a response with the default timeout.
   *
   * @param data ignored; a subnet query is always sent.
   * @return true if a browser acknowledged in time.
   */
  public boolean sendData(byte[] data) {
    return sendDataWithTimeout(data, SHORT_TIMEOUT_MS);
  }

  /**
   * Sends a subnet query to each address and waits for a response.
   *
   * @param data    ignored; a subnet query is always sent.
   * @param timeout the time to wait for acknowledgements.
   * @return true if a browser acknowledged in time.
   */
  public boolean sendDataWithTimeout(byte[] data, int timeout) {
    // Sends the same subnet query to each resolved address in order and stops at the first reply.
    // Each address may wait the full timeout, so the worst case is addresses.length × timeout.
    boolean acknowledged = false;
    try {
      getSocket();
      udpSocket.getLocalPort();
      byte[] relay = buildSubnetRequest(null);

      // send to each address
      for (int i = 0; i < addresses.length; i++) {
        DatagramPacket packet = new DatagramPacket(relay, relay.length, addresses[i], BROWSER_PORT);
        try {
          udpSocket.send(packet);
          // receivePacket also accepts OP_CLIENT_HOST, so that reply counts as an acknowledgement
          // too.
          if (receivePacket(udpSocket, OP_SUBNET_RESPONSE, timeout) != null) {
            return true;
          }
        } catch (IOException ex) {
          // try the next address
        }
      }
      return acknowledged;
    } catch (java.net.SocketException ex) {
      // no socket available
    }
    return acknowledged;
  }

  /**
   * Sends a query to a potential browser host (broadcast or unicast).
   * There is no validation performed on any response.
   *
   * @param socket service session for message broadcasting.
   * @param host   host address (broadcast or individual) where to send a request.
   */
  private static void sendToHost(UdpProxySocket socket, String host)
          throws java.net.UnknownHostException, IOException {
    // Bit 0x01 is set for the literal broadcast address, and bit 0x02 when broadcastFlag is set.
    // For example, a broadcast with the flag set gives 0x03.
    int options = (isBroadcastString(host) ? 0x01 : 0)
            | (broadcastFlag ? 0x02 : 0);
    byte[] relay = buildQuery(options);
    sendToAllAddresses(socket, host, relay);
  }


  /**
   * Waits for the first incoming response on the UDP socket with the default timeout.
   *
   * @param socket service session for message reception (must not be null).
   * @return a validated browser response, or null if none received in time.
   */
  private static BrowseResponse receiveDefault(UdpProxySocket socket) {
    return receiveResponse(socket, SHORT_TIMEOUT_MS);
  }

  /**
   * Waits for the first incoming server response on the UDP socket with the given timeout.
   *
   * @param socket  service session for message reception (must not be null).
   * @param timeout expiration time for packet reception (milliseconds).
   * @return a validated browser response, or null if none received in time.
   */
  private static BrowseResponse receiveResponse(UdpProxySocket socket, int timeout) {
    BrowseResponse response = null;
    // The deadline is checked only between receivePacket calls, and each call is given the full
    // timeout again.
    long ackTimeout = System.currentTimeMillis() + timeout;
    try {
      while (response == null && ackTimeout - System.currentTimeMillis() > 0L) {
        DatagramPacket packet = receivePacket(socket, OP_SERVER_RESPONSE, timeout);
        if (packet != null) {
          packet.getAddress();
          byte[] packetData = packet.getData();
          if (packet.getLength() >= 35) {
            // the server address is carried at offset 0x20
            String serverHost = formatIpAddress(packetData, 0x20);
            // If sendData returns false, the packet is discarded and reception continues until the
            // deadline.
            response = new BrowseResponse(serverHost, socket);
            // validate the browser right away
            if (response != null && !response.sendData(null)) {
              response = null;
            }
          }
        }
      }
    } catch (IOException ex) {
      // give up on reception failure
    }
    return response;
  }

  /**
   * Builds a request of 20 bytes: a short value, the operation code and the data, zero padded.
   *
   * @param opCode the operation code.
   * @param data   the message data.
   */
  static byte[] buildRequest(int opCode, byte[] data) {
    // Layout is a short 2 written by StringUtil, then the opcode high byte and low byte, then
    // data, zero-filled to exactly 20 bytes. Data beyond 16 bytes is dropped. For example, opcode
    // 0x38 with 3 data bytes gives 4 + 3 + 13 zero bytes. A null data array throws.
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    StringUtil.writeShort(buffer, 2);
    buffer.write((byte)(opCode >> 8));
    buffer.write((byte)opCode);
    for (int i = 0; i < data.length && buffer.size() < 20; i++) {
      buffer.write(data[i]);
    }
    while (buffer.size() < 20) {
      buffer.write(0);
    }
    return buffer.toByteArray();
  }

  /**
   * Builds a query message.
   * Header contains version, opcode, magic number and 20 bytes of padding.
   *
   * @param options operation options (broadcast flags).
   * @return the packet bytes, including header.
   */
  private static byte[] buildQuery(int options) {
    PatchableByteStream buffer = new PatchableByteStream();
    PatchableByteStream message = buffer;
    writeHeader(message, HEADER_VERSION, OP_SERVER_QUERY);
    StringUtil.writeShort(message, options);

    return buffer.toByteArray();
  }

  /**
   * Builds a subnet query.
   *
   * @param ipAddr the queried address, or null.
   * @return the packet bytes, including header.
   */
  private static byte[] buildSubnetRequest(byte[] ipAddr) {
    PatchableByteStream buffer = new PatchableByteStream();
    PatchableByteStream message = buffer;
    writeHeader(message, HEADER_VERSION, OP_SUBNET_QUERY);
    // The length field is the address length, or 0 when ipAddr is null.
    StringUtil.writeShort(message, ipAddr == null ? 0 : ipAddr.length);
    message.writeShortRef(ipAddr);
    return buffer.toByteArray();
  }

  /**
   * Starts a message and writes its header.
   * The header has a fixed magic number and field format.
   *
   * @param message the target stream.
   * @param version the protocol version.
   * @param opCode  the operation to perform.
   */

  protected static void writeHeader(PatchableByteStream message, int version, int opCode) {
    writeHeaderFlagged(message, version, opCode, false);
  }

  // the flag is not used, the header is always the same
  protected static void writeHeaderFlagged(PatchableByteStream message, int version, int opCode, boolean flag) {
    // Header order is the length slot, version byte, opcode byte, 4-byte magic number, then 20
    // padding bytes.
    message.reserveLengthSlot();
    message.write(version);
    message.write(opCode);
    StringUtil.writeInt(message, MAGIC_COOKIE);
    message.write(PADDING, 0, 20);
  }

  /**
   * Sends the data to all IP addresses associated with a host.
   * The host may be a symbolic name or an IP address.
   *
   * @param socket the current UDP session.
   * @param host   IP address in dotted sequence, or a symbolic name.
   * @param data   the data to send.
   * @throws IOException the first send failure, if no send succeeded.
   * @throws java.net.UnknownHostException
   */
  private static void sendToAllAddresses(UdpProxySocket socket,
                                         String host, byte[] data)
          throws java.net.UnknownHostException, IOException {
    IOException firstError = null;
    boolean sent = false;

    if (Platform.needsLegacyWorkaround() && !Environment.hasPrivileges()) {
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
    }
    // An unresolvable host throws before anything is sent. A name resolving to several addresses
    // gets one packet per address.
    java.net.InetAddress[] addresses = java.net.InetAddress.getAllByName(host);
    for (int i = 0; i < addresses.length; i++) {
      DatagramPacket packet = new DatagramPacket(data, data.length, addresses[i], BROWSER_PORT);
      try {
        socket.send(packet);
        sent = true;
      } catch (java.io.IOException ex) {
        // address may be unreachable, try others
        if (firstError == null) {
          firstError = ex;
        }
      }
    }
    // Fails only when every send failed, and rethrows the first of those errors.
    if (!sent) {
      throw firstError;
    }
    return;
  }

  /**
   * Receives a UDP packet expected within a certain timeout.
   *
   * @param socket  the UDP session.
   * @param opCode  expected operation code.
   * @param timeout reception delay (milliseconds).
   * @return the first packet with the expected or client-host operation code, else null on timeout.
   * @throws IOException in case of failure.
   */
  protected static DatagramPacket receivePacket(UdpProxySocket socket, int opCode, int timeout)
          throws IOException {
    // The deadline is fixed once. The remaining time is recomputed after each packet, and the loop
    // ends when it reaches zero or below.
    long endReceive = timeout + System.currentTimeMillis();
    byte[] data = new byte[BUFFER_SIZE];
    DatagramPacket packet = new DatagramPacket(data, data.length);
    DatagramPacket result = null;
    if (Platform.needsLegacyWorkaround() && !Environment.hasPrivileges()) {
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
    }
    while (result == null && timeout > 0) {
      // reset for next receive
      packet.setData(data);
      packet.setLength(data.length);

      // The socket timeout is reset to the remaining time before each receive.
      socket.setTimeout(timeout);
      int retry = 3;
      // SocketException and SecurityException are retried up to 3 times. After the third failure,
      // the packet is inspected as it stands.
      while (retry > 0) {
        try {
          socket.receive(packet);
          break;
        } catch (java.net.SocketException ex) {
          // retry immediately
        } catch (java.lang.SecurityException ex) {
          // retry immediately
        }
        retry--;
      }

      byte[] received = packet.getData();
      // Packets shorter than 4 bytes are skipped, and waiting resumes for the remaining time.
      if (packet.getLength() < 4) {
        timeout = (int)(endReceive - System.currentTimeMillis());
        continue; // invalid packet
      }
      // filter on the opcode
      int receivedOpcode = received[3] & 0xff;
      if (receivedOpcode == opCode) {
        result = packet;
      } else if (receivedOpcode == OP_CLIENT_HOST) {
        result = packet;
      }
      timeout = (int)(endReceive - System.currentTimeMillis());
    }
    return result;
  }

  private static String formatIpAddress(byte[] address, int offset) {
    return new StringBuffer().append(address[offset] & 0xff).append(".").append(address[offset + 1] & 0xff).append(".").append(address[offset + 2] & 0xff).append(".").append(address[offset + 3] & 0xff).toString();
  }

}
