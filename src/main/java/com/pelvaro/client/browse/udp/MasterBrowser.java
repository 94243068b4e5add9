/*
 * Talks to one master browser found by BrowserBase: it asks for the server list and resolves a
 * server name to an address. It uses the inherited socket, header writer, browsePort and
 * receiveReply. Each request goes to every resolved address of the master in turn. Replies hold
 * little-endian 16-bit fields at fixed offsets and strings as zero-terminated UTF-16LE, read with
 * readUnsignedShort and isTerminatedString.
 */
package com.pelvaro.client.browse.udp;

import com.pelvaro.client.util.PacketWriter;
import com.pelvaro.client.util.PatchableByteArrayOutputStream;
import com.pelvaro.client.util.UnicodeStrings;
import com.pelvaro.client.PrivilegeState;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;

import netscape.security.PrivilegeManager;

public final class MasterBrowser extends BrowserBase {

   private static final String LOG_PREFIX = "MasterBrowser>      ";
   static final int DEFAULT_TIMEOUT2 = 1000;
   static final int DEFAULT_RETRY_TIMEOUT2 = 1000;
   private static final int REQUEST_SERVER_LIST = 50;
   private static final int REPLY_SERVER_LIST = 51;
   private static final int REQUEST_HOST_NAME = 52;
   private static final int REPLY_HOST_NAME = 53;
   private static final int PROTOCOL_VERSION_V1 = 2;
   private static final int PROTOCOL_VERSION_V2 = 11;
   private static final byte DEFAULT_FLAGS = 0;
   private static final byte DEFAULT_SUBTYPE = 0;
   private static final short DEFAULT_PORT_INDEX = 0;
   private static final byte PROTOCOL_FLAG = 2;

   MasterBrowser(String hostName, BrowseSocket socket) throws UnknownHostException {
      super(hostName, socket);
   }

   /**
    * Name of the first resolved address; getHostName may do a reverse lookup.
    */
   public String getMasterHostName() {
      return this.addresses[0].getHostName();
   }

   public String[] listServers(int protocolVersion, int encryptLevel) {
      return this.queryServerList(protocolVersion, encryptLevel, (byte)0, (byte)0, (short)0, DEFAULT_TIMEOUT);
   }

   public String[] listServers(int protocolVersion, int encryptLevel, byte model, byte key, short scramble) {
      return this.queryServerList(protocolVersion, encryptLevel, model, key, scramble, DEFAULT_TIMEOUT);
   }

   /**
    * Gathers names from every reply to every address into one list. A socket or I/O failure ends
    * the loop for that address quietly, and whatever was gathered is returned, an empty array when
    * nothing was.
    */
   public String[] queryServerList(int protocolVersion, int encryptLevel, byte model, byte key, short scramble, int timeout) {
      Vector result = new Vector();
      if (!PrivilegeState.isConnectDenied()) {
         PrivilegeManager.enablePrivilege("UniversalConnect");
      }

      try {
         BrowseSocket socket = this.getSocket();
         socket.getLocalPort();
         byte[] packetData = buildQueryPacket(protocolVersion, encryptLevel, model, key, scramble, 1, 1252);

         for(int b = 0; b < this.addresses.length; ++b) {
            DatagramPacket packet = new DatagramPacket(packetData, packetData.length, this.addresses[b], browsePort);

            try {
               socket.send(packet);
               boolean finished = false;

               // Reads replies until one sets bit 0 of the flags at offset 30, or until a reply is
               // missing or shorter than 36 bytes.
               while(!finished) {
                  DatagramPacket reply = receiveReply(socket, REPLY_SERVER_LIST, timeout);
                  if (reply != null && reply.getLength() >= 36) {
                     byte[] bytes = reply.getData();
                     int length = reply.getLength();
                     int version = bytes[2] & 255;
                     int flags = readUnsignedShort(bytes, 30);
                     finished = (flags & 1) != 0;
                     int serverCount = readUnsignedShort(bytes, 32);
                     int serverPtr = readUnsignedShort(bytes, 34);
                     // Where this reply's names begin in result, so elementAt(offset + a) is the
                     // name just added.
                     int offset = result.size();

                     // server names are zero-terminated UTF-16LE strings
                     for(int a = 0; a < serverCount; ++a) {
                        // Stops this reply at the first name that has no zero terminator within
                        // the received length.
                        if (!isTerminatedString(bytes, serverPtr, length)) {
                           break;
                        }

                        result.addElement(UnicodeStrings.readUnicode(bytes, serverPtr));
                        // Skips the name and its terminator at two bytes per char; "SRV1" moves
                        // serverPtr by 10.
                        serverPtr += (((String)result.elementAt(offset + a)).length() + 1) * 2;
                     }

                     if (version >= 2) {
                        serverCount = readUnsignedShort(bytes, 36);
                        serverPtr = readUnsignedShort(bytes, 38);
                     }
                  } else {
                     finished = true;
                  }
               }
            } catch (IOException e) {
               ;
            }
         }
      } catch (SocketException e) {
         ;
      }

      String[] resultArray = new String[result.size()];
      result.copyInto(resultArray);
      return resultArray;
   }

   /**
    * Header with version 2 and command 50, then four shorts: protocol version, encryption level,
    * maximum servers and the profile value.
    */
   static byte[] buildQueryPacket(int protocolVersion, int encryptLevel, byte model, byte key, short scramble, int maxServers, int serverProf) {
      PatchableByteArrayOutputStream result = new PatchableByteArrayOutputStream();
      writeHeader(result, 2, REQUEST_SERVER_LIST, useV2Protocol);
      PacketWriter.writeShort(result, protocolVersion);
      PacketWriter.writeShort(result, encryptLevel);
      PacketWriter.writeShort(result, maxServers);
      PacketWriter.writeShort(result, serverProf);
      return result.toByteArray();
   }

   public byte[] sendRequest(String hostName, int dataOffset, byte[] data) {
      return this.sendRequestWithTimeout(hostName, dataOffset, data, DEFAULT_TIMEOUT);
   }

   /**
    * Sends to each address and keeps the last reply's whole 512-byte receive buffer, not trimmed
    * to the datagram length; null when no address answered.
    */
   public byte[] sendRequestWithTimeout(String hostName, int dataOffset, byte[] data, int timeout) {
      byte[] result = null;

      try {
         BrowseSocket socket = this.getSocket();
         socket.getLocalPort();
         byte[] packetData = buildRequestPacket(hostName, dataOffset, data, 1, 0);

         for(int b = 0; b < this.addresses.length; ++b) {
            DatagramPacket packet = new DatagramPacket(packetData, packetData.length, this.addresses[b], browsePort);

            try {
               socket.send(packet);
               DatagramPacket reply = receiveReply(socket, REPLY_HOST_NAME, timeout);
               if (reply != null) {
                  byte[] bytes = reply.getData();
                  int i = reply.getLength();
                  result = bytes;
               }
            } catch (IOException e) {
               ;
            }
         }
      } catch (SocketException e) {
         ;
      }

      return result;
   }

   /**
    * Returns hostName unchanged when no reply comes or the status is neither 2 nor 11. Otherwise
    * it returns the dotted IPv4 address at bytes 8 to 11 of the block that the offset at 32 points
    * to. The data offset sent is 11 with v2 enabled and 2 otherwise.
    */
   public String resolveHost(String hostName, String serverName) {
      String result = hostName;
      byte[] data = null;
      if (serverName != null) {
         data = buildHostPacket(serverName);
      }

      byte[] reply = null;
      reply = this.sendRequest(hostName, useV2Protocol ? PROTOCOL_VERSION_V2 : PROTOCOL_VERSION_V1, data);
      if (reply != null) {
         int masterBrowser = 0;
         int encryption = 0;
         int replyVerNr = reply[2] & 255;
         int status = readUnsignedShort(reply, 28);
         int count = readUnsignedShort(reply, 30);
         int offset = readUnsignedShort(reply, 32);
         if (replyVerNr >= 2) {
            int hostnameOffset = readUnsignedShort(reply, 34);
            int domainOffset = readUnsignedShort(reply, 36);
         }

         if ((status == 2 || status == 11) && offset + 12 <= reply.length) {
            result = (new StringBuffer(String.valueOf(reply[offset + 8] & 255))).append(".").append(reply[offset + 9] & 255).append(".").append(reply[offset + 10] & 255).append(".").append(reply[offset + 11] & 255).toString();
         }
      }

      return result;
   }

   /**
    * A count of 1 followed by an offset fixup for the name encoded as UTF-16LE.
    */
   static byte[] buildHostPacket(String name) {
      PatchableByteArrayOutputStream result = new PatchableByteArrayOutputStream();
      PacketWriter.writeShort(result, 1);
      result.addOffset16Fixup(encodeUnicodeString(name));
      return result.toByteArray();
   }

   /**
    * Header version 3, command 52, then a fixup for the host name, the data offset, a fixup for
    * data and the two trailing shorts.
    */
   static byte[] buildRequestPacket(String hostName, int dataOffset, byte[] data, int extraLow, int extraHigh) {
      PatchableByteArrayOutputStream result = new PatchableByteArrayOutputStream();
      writeHeader(result, 3, REQUEST_HOST_NAME, useV2Protocol);
      result.addOffset16Fixup(encodeUnicodeString(hostName));
      PacketWriter.writeShort(result, dataOffset);
      result.addOffset16Fixup(data);
      PacketWriter.writeShort(result, extraLow);
      PacketWriter.writeShort(result, extraHigh);
      return result.toByteArray();
   }

   /**
    * UTF-16LE with a two-byte zero terminator: "AB" becomes 41 00 42 00 00 00.
    */
   private static final byte[] encodeUnicodeString(String str) {
      char[] data = str.toCharArray();
      int len = data.length;
      byte[] out = new byte[(len + 1) * 2];

      for(int a = 0; a < len; ++a) {
         out[2 * a] = (byte)(data[a] & 255);
         out[2 * a + 1] = (byte)((data[a] & '\uff00') >> 8);
      }

      out[out.length - 2] = 0;
      out[out.length - 1] = 0;
      return out;
   }

   /**
    * Low byte first: bytes 0x34, 0x12 give 0x1234 (4660).
    */
   private static final int readUnsignedShort(byte[] in, int offset) {
      return (in[offset] & 255) + ((in[offset + 1] & 255) << 8);
   }

   /**
    * True when a zero pair lies at offset, offset + 2 and so on, before both end and the array
    * end; only two-byte steps from offset are checked, and a negative offset is rejected.
    */
   private static boolean isTerminatedString(byte[] in, int offset, int end) {
      if (offset < 0) {
         return false;
      }

      for(int p = offset; p + 1 < end && p + 1 < in.length; p += 2) {
         if (in[p] == 0 && in[p + 1] == 0) {
            return true;
         }
      }

      return false;
   }
}
