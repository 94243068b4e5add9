/*
 * Discovers a master browser over UDP port 1604 and returns it as a MasterBrowser. browse opens
 * one socket, and browseAddresses sends MSG_HOST_QUERY requests to configured address groups or to
 * the broadcast address. receiveBrowse waits for a MSG_BROWSE_REPLY, reads the master's IPv4
 * address at offset 32, and keeps that master only if it answers an address request through
 * sendRequest. The same socket passes into every UdpBrowser and into the returned MasterBrowser,
 * which then owns it; browse closes it when no master is found. The static extendedQuery flag
 * changes request flags and query headers.
 */
package com.pelvaro.client.browse.udp;

import com.pelvaro.client.ClientFlags;
import com.pelvaro.client.ConnectionSettings;
import com.pelvaro.client.IcaClientSettingKeys;
import com.pelvaro.client.io.net.ip.ProxyConfiguration;
import com.pelvaro.client.io.net.ip.ProxyDatagramSocket;
import com.pelvaro.client.util.ByteWriter;
import com.pelvaro.client.util.DriverInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import netscape.security.PrivilegeManager;

/**
 * Implements the name server/browser protocol on top of UDP.
 */
public class UdpBrowser implements IcaClientSettingKeys {

  static final int LONG_TIMEOUT_MS = 10000;   // 10 seconds
  static final int SHORT_TIMEOUT_MS = 1000;   // 1 second
  static final int POLL_TIMEOUT_MS = 1000;    // 1 second
  static final int RETRY_TIMEOUT_MS = 1000;

  /**
   * Serves both as the number of rounds per address group in browseAddresses and as the number of
   * broadcast retries in browseWithRetries.
   */
  static final int MAX_ATTEMPTS = 4;     // packet send attempts

  static final int BROWSE_FLAG = 1;

  // browse packet types
  static final int MSG_HOST_QUERY = 0x30;
  static final int MSG_BROWSE_REPLY = 0x31;

  static final int MSG_ADDRESS_REQUEST = 0x36;
  static final int MSG_ADDRESS_REPLY = 0x37;

  static final int MSG_SERVER_ENUM = 0x38;
  static final int MSG_SERVER_INFO = 0x39;

  static final int MSG_MASTER_REPLY = 0x3a;

  /**
   * receivePacket allocates its buffer at this size, so longer datagrams are cut to 512 bytes.
   */
  static final int MAX_PACKET_SIZE = 512;   // buffer size for UDP packets

  static final int BROWSE_PORT = 1604;      // udp port number used for browsing

  static final int MAGIC_COOKIE = 0xe3a8fd02;   // used in UDP packets

  /**
   * Static, so one setting applies to every browser in the process; it is read whenever request
   * flags or MasterBrowser query headers are built.
   */
  protected static boolean extendedQuery = false;

  private String host;
  /**
   * Holds all addresses the host name resolves to; sendAndAwait and MasterBrowser send to each in
   * turn.
   */
  protected InetAddress[] addresses;
  private ProxyConfiguration socketSettings;
  /**
   * Shared with the static discovery helpers and with MasterBrowser; it is set to null on close so
   * openSocket can build a fresh one from socketSettings.
   */
  private ProxyDatagramSocket socket;

  /**
   * Configured addresses are read in groups of five slots; a slot holding null or the marker ends
   * its group's sends.
   */
  private static final int ADDRESS_GROUP_SIZE = 5;
  private static final String EMPTY_MARKER = "-----";

  /** Zero padding written after the magic cookie of every packet header */
  private static final byte[] ZERO_PAD = new byte[16 + 4];

  /**
   * Resolves host by name at once, so a name that does not resolve throws before the socket is
   * stored.
   */
  protected UdpBrowser(String host, ProxyDatagramSocket socket) throws UnknownHostException {
    resolveHost(host);
    this.socket = socket;
    this.socketSettings = socket.getConfig();
  }

  private UdpBrowser(InetAddress address, ProxyDatagramSocket socket) {
    this.host = address.toString();
    addresses = new InetAddress[]{address};

    this.socket = socket;
    this.socketSettings = socket.getConfig();
  }

  private void resolveHost(String host) throws UnknownHostException {
    this.host = host;
    // Every network step in this class first enables the UniversalConnect privilege when
    // ClientFlags asks for it and none is held.
    if (ClientFlags.needsPrivilegeEnable() && !ConnectionSettings.hasPrivileges()) {
      PrivilegeManager.enablePrivilege("UniversalConnect"); //$NON-NLS-1$
    }
    addresses = InetAddress.getAllByName(host);
  }

  public void close() {
    if (socket != null) {
      socket.close();
      socket = null;
    }
  }

  /**
   * Lazily recreates the socket from the stored settings, so a browser keeps working after close.
   */
  ProxyDatagramSocket openSocket() throws SocketException {
    if (socket == null) {
      if (ClientFlags.needsPrivilegeEnable() && !ConnectionSettings.hasPrivileges()) {
        PrivilegeManager.enablePrivilege("UniversalConnect"); //$NON-NLS-1$
      }
      socket = new ProxyDatagramSocket(socketSettings);
    }
    return socket;
  }

  public String toString() {
    return host;
  }

  private static boolean isBroadcastAddress(String address) {
    // Only the literal limited-broadcast address counts, after trimming whitespace.
    return "255.255.255.255".equals(address.trim());
  }

  /**
   * Set whether browser requests use the extended query format.
   */
  public static final void setExtendedQuery(boolean b) {
    extendedQuery = b;
  }

  /**
   * Returns null when the socket cannot be created, also on SecurityException, or when no master
   * answers.
   */
  public static MasterBrowser browse(String[] addresses, ProxyConfiguration socketSettings) {
    if (ClientFlags.needsPrivilegeEnable() && !ConnectionSettings.hasPrivileges()) {
      PrivilegeManager.enablePrivilege("UniversalConnect"); //$NON-NLS-1$
    }

    ProxyDatagramSocket socket;
    MasterBrowser master = null;
    try {
      socket = new ProxyDatagramSocket(socketSettings);
    } catch (SocketException e) {
      return null;
    } catch (SecurityException e) {
      return null;
    }
    try {
      master = browseAddresses(addresses, socket);
    } finally {
      // Closes the socket only when discovery failed, even if browseAddresses throws; a master
      // that was found keeps it open.
      if (master == null && socket != null) {
        socket.close();
      }
    }
    return master;
  }

  private static boolean isEmptyEntry(String entry) {
    return entry == null || entry.equals(EMPTY_MARKER);
  }

  private static MasterBrowser browseAddresses(String[] addresses, ProxyDatagramSocket socket) {
    MasterBrowser master = null;
    boolean defaultTried = false;
    if (addresses != null && addresses.length > 0) {
      for (int group = 0; group < addresses.length && master == null; group += (ADDRESS_GROUP_SIZE)) {
        if (isEmptyEntry(addresses[group])) {
          if (!defaultTried) {
            // fallback to broadcast
            master = browseDefault(socket);
            defaultTried = true;
          }
        } else {
          // Up to MAX_ATTEMPTS rounds per group; each round resends to every host in the group and
          // then polls once.
          for (int attempt = 0; attempt < MAX_ATTEMPTS && master == null; ++attempt) {
            final int end = Math.min(addresses.length, group + ADDRESS_GROUP_SIZE);
            int attempts = 0;
            int errors = 0;
            // Stops at the end of the group, at the end of the array or at the first empty slot.
            for (int slot = group; slot < end && !isEmptyEntry(addresses[slot]); ++slot) {
              String address = addresses[slot];

              // an entry may list several comma-separated hosts
              StringTokenizer st = new StringTokenizer(address, ","); //$NON-NLS-1$
              while (st.hasMoreTokens()) {
                String host = st.nextToken().trim();
                try {
                  ++attempts;
                  sendToHost(socket, host);
                } catch (UnknownHostException e) {
                  ++errors;
                } catch (IOException e) {
                  ++errors;
                }
              }
            }
            // Waits only if at least one send went out; an entry of bare commas yields no tokens,
            // so attempts stays 0 and nothing is awaited.
            if (errors < attempts) {
              master = receiveDefault(socket);
            }
          }
        }
      }
    }
    // Null or empty address lists, and lists where every group failed and no group started with an
    // empty slot, end with one broadcast search.
    if (master == null && !defaultTried) {
      // fallback to broadcast
      master = browseDefault(socket);
    }
    return master;
  }

  private static MasterBrowser browseDefault(ProxyDatagramSocket socket) {
    return browseWithRetries(socket, SHORT_TIMEOUT_MS);
  }

  /**
   * The address is passed as a String, so the resolving constructor is used and an unresolvable
   * broadcast address ends all retries through the catch. Each retry builds a new UdpBrowser on
   * the same socket.
   */
  private static MasterBrowser browseWithRetries(ProxyDatagramSocket socket, int timeout) {
    String address = socket.getBroadcastAddress();

    MasterBrowser master = null;
    try {
      for (int retry = 0; retry < UdpBrowser.MAX_ATTEMPTS && master == null; ++retry) {
        UdpBrowser browser = new UdpBrowser(address, socket);
        master = browser.browseWithDefaultTimeout();
      }
    } catch (UnknownHostException ex) {
    }
    return master;
  }

  private MasterBrowser browseWithDefaultTimeout() {
      return browseWithTimeout(SHORT_TIMEOUT_MS);
  }

  /**
   * Sends one browse request to this browser's host name and waits for a reply; any lookup or
   * socket error yields null instead of propagating.
   */
  private MasterBrowser browseWithTimeout(int timeout) {
    MasterBrowser master = null;
    try {
      openSocket();

      sendToHost(socket, host);
      master = receiveBrowse(socket, timeout);
      
    } catch (UnknownHostException e) {
      
    } catch (SocketException e) {
      
    } catch (IOException e) {
      
    }
    return master;
  }

  public boolean sendRequest(byte[] data) {
    return sendAndAwait(data, SHORT_TIMEOUT_MS);
  }

  /**
   * The request always carries a zero info length. Addresses are tried in order, and the first one
   * answering with MSG_ADDRESS_REPLY or a master reply makes the result true. An IOException only
   * moves on to the next address.
   */
  public boolean sendAndAwait(byte[] data, int timeout) {
    boolean result = false;

    try {
      openSocket();

      socket.getLocalPort();

      // TODO data sent back via UDP is ignored for now
      data = buildQueryRequest(null);

      for (int i = 0; i < addresses.length; ++i) {

        DatagramPacket packet = new DatagramPacket(data, data.length, addresses[i], BROWSE_PORT);

        try {
          socket.send(packet);
          final DatagramPacket reply = receivePacket(socket, MSG_ADDRESS_REPLY, timeout);
          if (reply != null) {
            result = true;
            break;
          }
        } catch (IOException e) {
        }
      }
    } catch (SocketException e) {
    }

    return result;
  }

  private static void sendToHost(ProxyDatagramSocket socket, String address) throws IOException {
    boolean broadcast = isBroadcastAddress(address);
    // Bit value 1 marks a broadcast and 2 the extended format: a broadcast with extendedQuery set
    // sends flags 3, while a named host without it sends 0.
    int flags = (broadcast ? BROWSE_FLAG : 0) | (extendedQuery ? 2 : 0);

    sendToAddresses(socket, address, buildBrowseRequest(flags));
  }

  private static MasterBrowser receiveDefault(ProxyDatagramSocket socket) {
    return receiveBrowse(socket, POLL_TIMEOUT_MS);
  }

  /**
   * Replies shorter than 35 bytes are skipped. A candidate that fails sendRequest is dropped and
   * the loop keeps listening. Any IOException, including a candidate name that does not resolve,
   * ends the wait with null.
   */
  private static MasterBrowser receiveBrowse(ProxyDatagramSocket socket, int timeout) {
    MasterBrowser master = null;
    long deadline = System.currentTimeMillis() + timeout;
    try {
      while (master == null && deadline - System.currentTimeMillis() > 0) {
        DatagramPacket packet = receivePacket(socket, MSG_BROWSE_REPLY, timeout);
        if (packet != null) {

          packet.getAddress();
          byte[] data = packet.getData();
          int dataLength = packet.getLength();
          if (dataLength >= 32 + 3) {
            // The master's IPv4 address is the four bytes at offset 32; for example 192, 168, 1,
            // 20 gives 192.168.1.20.
            String host = formatAddress(data, 32);

            // The constructor resolves the name, so the master's addresses are ready for the
            // sendRequest check.
            master = new MasterBrowser(host, socket);
            if (master != null && !master.sendRequest(null)) {
              master = null;
            }
          }
        }
      }
    } catch (IOException e) {
    }
    return master;
  }

  /** Build packet with 20 bytes information */
  static byte[] buildPacket(int info, byte[] address) {
    // Layout: a 16-bit 0x02, the high and then the low byte of info, then address bytes until the
    // stream holds 20 bytes, then zeros up to 20; a longer address is cut so the total stays 20
    // bytes.
    ByteArrayOutputStream data = new ByteArrayOutputStream();

    ByteWriter.writeShort(data, 0x02);
    data.write((byte)(info >> 8));
    data.write((byte)(info));
    for (int i = 0; i < address.length && data.size() < 20; ++i) {
      data.write(address[i]);
    }
    for (int i = data.size(); i < 20; ++i) {
      data.write(0);
    }
    return data.toByteArray();
  }

  /** Builds a UDP packet for browse service */
  private static byte[] buildBrowseRequest(int flags) {
    final DriverInfo data = new DriverInfo();

    // Header version 1, followed by the 16-bit flags from sendToHost.
    writeHeader(data, 1, MSG_HOST_QUERY);
    ByteWriter.writeShort(data, flags);
    return data.toByteArray();
  }

  private static byte[] buildQueryRequest(byte[] info) {
    final DriverInfo data = new DriverInfo();

    writeHeader(data, 1, MSG_ADDRESS_REQUEST);
    // info length followed by the info itself
    ByteWriter.writeShort(data, info == null ? 0 : info.length);
    data.writeArray(info);
    return data.toByteArray();
  }

  protected static void writeHeader(DriverInfo data, int version, int messageType) {
    writeHeaderWithFlags(data, version, messageType, false);
  }

  /**
   * Each header is the driver packet start, a version byte, a message type byte, the 32-bit
   * MAGIC_COOKIE and 20 zero bytes; receivePacket reads the incoming message type from byte 3.
   */
  protected static void writeHeaderWithFlags(DriverInfo data, int version, int messageType, boolean unicode) {
    data.beginPacket();
    data.write(version);
    data.write(messageType);
    ByteWriter.writeInt(data, MAGIC_COOKIE);
    data.write(ZERO_PAD, 0, 20);
  }

  /**
   * Sends the same request to every address the name resolves to and throws only when no send
   * succeeded, using the first error. An UnknownHostException from the lookup propagates to the
   * caller.
   */
  private static void sendToAddresses(ProxyDatagramSocket socket, String address, byte[] requestData) throws IOException {
    IOException error = null;
    boolean sent = false;
    if (ClientFlags.needsPrivilegeEnable() && !ConnectionSettings.hasPrivileges()) {
      PrivilegeManager.enablePrivilege("UniversalConnect"); //$NON-NLS-1$
    }
    InetAddress[] addresses = InetAddress.getAllByName(address);

    for (int i = 0; i < addresses.length; ++i) {
      DatagramPacket request = new DatagramPacket(requestData, requestData.length, addresses[i], BROWSE_PORT);

      try {
        socket.send(request);
        sent = true;
      } catch (IOException e) {
        if (error == null) {
          error = e;
        }
      }
    }
    if (!sent) {
      throw error;
    }
  }

  /**
   * Wait for a single packet with given message type to arrive on given socket.
   * <P>
   * @param socket UDP from which packet is expected
   * @param messageType expected message type; master replies are accepted as well
   * @param timeout in milliseconds
   * @return packet that satisfies the requirement, null if packet is not received
   */
  protected static DatagramPacket receivePacket(ProxyDatagramSocket socket, int messageType, int timeout) throws IOException {
    // The deadline is fixed up front and the remaining time is recomputed after each packet, so
    // packets of the wrong type only shorten the wait.
    long deadline = timeout + System.currentTimeMillis();
    byte[] data = new byte[MAX_PACKET_SIZE];
    DatagramPacket result = null, packet = new DatagramPacket(data, data.length);

    if (ClientFlags.needsPrivilegeEnable() && !ConnectionSettings.hasPrivileges()) {
      PrivilegeManager.enablePrivilege("UniversalConnect"); //$NON-NLS-1$
    }
    // A timeout of zero or less returns null without receiving.
    while (result == null && timeout > 0) {
      // Buffer and full length are reset each round because a receive shrinks the packet length to
      // the last datagram.
      packet.setData(data);
      packet.setLength(data.length);
      socket.setTimeout(timeout);
      // Up to three tries per packet: SocketException and SecurityException are swallowed and
      // retried, while other IOExceptions leave the method.
      for (int attempt = 3; attempt > 0; --attempt) {
        try {
          socket.receive(packet);
          break;
        } catch (SocketException e) {
        } catch (SecurityException e) {
        }
      }

      data = packet.getData();

      int length = packet.getLength();
      if (length >= 4) {

        final int receivedMessageType = data[3] & 0xff;
        if (receivedMessageType == messageType) {
          result = packet;
        }
        // MSG_MASTER_REPLY is accepted whatever type was asked for.
        if (receivedMessageType == MSG_MASTER_REPLY) {
          result = packet;
        }
      }

      // remaining time until the deadline
      timeout = (int)(deadline - System.currentTimeMillis());
    }
    return result;
  }

  /** Get 4 bytes from given position and format as IP address */
  private static String formatAddress(byte[] data, int offset) {
    // Each byte is masked to 0..255 before appending, so 0xC0 prints as 192 rather than -64.
    StringBuffer address = new StringBuffer();

    address.append(data[offset] & 0xff);
    address.append('.');
    address.append(data[offset+1] & 0xff);
    address.append('.');
    address.append(data[offset+2] & 0xff);
    address.append('.');
    address.append(data[offset+3] & 0xff);

    return address.toString();
  }
}
