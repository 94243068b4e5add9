/*
 * Asks a discovered master browser, over the shared UDP socket, for the address of a named server
 * and returns it as a dotted IPv4 string. resolveMaster builds an optional name payload. exchange
 * wraps it in a MSG_MASTER_QUERY packet, sends it to each resolved address of the host and waits
 * up to four seconds per address for a MSG_MASTER_ANSWER or a master reply. resolveMaster then
 * reads fixed little-endian offsets from the reply. The static extendedQuery flag inherited from
 * UdpBrowser selects both the request type and the header.
 */
package com.pelvaro.client.browse.udp;

import com.pelvaro.client.io.net.ip.ProxyDatagramSocket;
import com.pelvaro.client.util.ByteWriter;
import com.pelvaro.client.util.DriverInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Implements the name server/master browser protocol on top of UDP.
 */
public final class MasterBrowser extends UdpBrowser {

  private static final String LOG_PREFIX = "MasterBrowser>      ";

  static final int BROWSE_TIMEOUT_MS = 4000;    // 4 seconds

  private static final int MSG_MASTER_QUERY = 0x34;
  private static final int MSG_MASTER_ANSWER = 0x35;
  private static final int TYPE_BROWSE = 2;
  private static final int TYPE_BROWSE_EXT = 11;

  MasterBrowser(String host, ProxyDatagramSocket socket) throws UnknownHostException {
    super(host, socket);
  }

  private byte[] exchange(String address, int type, byte[] data) {
    return exchangeWithTimeout(address, type, data, BROWSE_TIMEOUT_MS);
  }

  private byte[] exchangeWithTimeout(String address, int type, byte[] data, int timeout) {
    byte[] result = null;
    try {
      ProxyDatagramSocket socket = openSocket();
      socket.getLocalPort();
      int flags = 1;
      // The query is built once and resent unchanged to each address; the constant 1 fills the
      // slot buildNameQuery calls protocolVersion.
      data = buildNameQuery(address, type, data, flags, 0);
      // Every address is tried even after one has replied, so result holds the data of the last
      // address that answered; an IOException on send or receive only skips that address.
      for (int i = 0; i < addresses.length; ++i) {

        DatagramPacket packet = new DatagramPacket(data, data.length, addresses[i], BROWSE_PORT);

        try {
          socket.send(packet);
          final DatagramPacket reply = receivePacket(socket, MSG_MASTER_ANSWER, timeout);
          if (reply != null) {
            result = reply.getData();
            reply.getLength();
          }
        } catch (IOException e) {
        }
      }
    } catch (SocketException e) {
    }
    // Null when the socket could not be opened or no address answered.
    return result;
  }

  public String resolveMaster(String masterBrowser, String server) {
    String resolved = masterBrowser;
    byte[] data = null;
    if (server != null) {
      data = buildNameRequest(server);
    }

    String source = null;    // no known source

    // If nothing answers, resolveMaster returns masterBrowser unchanged.
    byte[] reply = exchange(masterBrowser, extendedQuery ? TYPE_BROWSE_EXT : TYPE_BROWSE, data);
    if (reply != null) {
      int addressOffset = 0, sourceOffset = 0;
      // Byte 2 counts address entries. Offsets 28, 30 and 32 hold the reply type, the flags and
      // the offset of the first address entry. A second entry's offset follows at 34 when the
      // count is at least 2.
      int addresses = reply[2] & 0xff;
      int type = readUInt16(reply, 28);
      int flags = readUInt16(reply, 30);
      addressOffset = readUInt16(reply, 32);
      if (addresses >= 2) {
        sourceOffset = readUInt16(reply, 34);
        readUInt16(reply, 36);
      }

      // reply.length is the 512-byte receive buffer, not the received length. The IPv4 address
      // sits at bytes 8 to 11 of the entry: with addressOffset 40 and bytes 10, 0, 0, 5 at 48 to
      // 51, the result is 10.0.0.5.
      if ((type == TYPE_BROWSE || type == TYPE_BROWSE_EXT) && addressOffset + 12 <= reply.length) {
        resolved = new StringBuffer().append(reply[addressOffset+8 ] & 0xff).append('.')
            .append(reply[addressOffset+9 ] & 0xff).append('.')
            .append(reply[addressOffset+10] & 0xff).append('.')
            .append(reply[addressOffset+11] & 0xff).toString();
      }
    }
    return resolved;
  }

  /**
   * The payload is a 16-bit version 1 followed by the zero-terminated UTF-16LE server name.
   */
  private static byte[] buildNameRequest(String address) {
    final int PROTOCOL_VERSION = 1;
    final DriverInfo data = new DriverInfo();
    ByteWriter.writeShort(data, PROTOCOL_VERSION);
    data.writeArray(encodeUnicodeName(address));    // null terminated Unicode string
    return data.toByteArray();
  }

  /** Builds a UDP packet for browse or name service */
  private static byte[] buildNameQuery(String address, int requestType, byte[] data, int protocolVersion, int destinationAddressLength) {
    final DriverInfo request = new DriverInfo();
    // Header version 3; the name, request type, payload and the two trailing 16-bit values follow
    // in that order.
    UdpBrowser.writeHeaderWithFlags(request, 3, MSG_MASTER_QUERY, extendedQuery);

    request.writeArray(encodeUnicodeName(address));

    ByteWriter.writeShort(request, requestType);
    request.writeArray(data);

    ByteWriter.writeShort(request, protocolVersion);
    ByteWriter.writeShort(request, destinationAddressLength);

    return request.toByteArray();
  }

  /**
   * Writes each char low byte first and adds a two-byte zero terminator, so "AB" becomes 41 00 42
   * 00 00 00; a null name throws NullPointerException.
   */
  private static final byte[] encodeUnicodeName(String objectName) {
    char[] buffer = objectName.toCharArray();
    int length = buffer.length;

    byte[] unicode = new byte[(1 + length) * 2];
    for (int i = 0; i < length; ++i) {
      unicode[2 * i] = (byte)(buffer[i] & 0xff);
      unicode[2 * i + 1] = (byte)((buffer[i] & 0xff00) >> 8);
    }
    unicode[unicode.length-2] = unicode[unicode.length-1] = 0;

    return unicode;
  }

  /** Read unsigned 16-bit number from array at given offset */
  private static final int readUInt16(byte[] buffer, int offset) {
    // Little-endian: bytes 0x34, 0x12 give 0x1234 (4660). There is no bounds check, so offset + 1
    // must lie inside the buffer.
    int result = buffer[offset] & 0xff;
    result += (buffer[offset+1] & 0xff) << 8;

    return result;
  }
}
