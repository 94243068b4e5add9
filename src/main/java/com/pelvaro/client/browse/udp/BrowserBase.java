/*
 * Finds a master browser over UDP and holds the packet building and reply matching that the browse
 * classes share. createMasterBrowser opens one BrowseSocket and sends version requests to the
 * configured addresses group by group, or a broadcast probe. It accepts the first host reply whose
 * named master answers a ping. Every send goes to the static browsePort, which addHost sets from
 * the last address it parses. receiveReply filters incoming datagrams by their type byte until one
 * matches or the time runs out. Each instance names one host with its resolved addresses and
 * reopens its socket lazily after close.
 */
package com.pelvaro.client.browse.udp;

import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.PrivilegeState;
import com.pelvaro.client.icaprofile.IcaProfileHelper;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.io.net.ip.ProxySettings;
import com.pelvaro.client.util.PacketWriter;
import com.pelvaro.client.util.PatchableByteArrayOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import netscape.security.PrivilegeManager;

public class BrowserBase implements ConfigurableItem {

   static final int DEFAULT_WAIT_MS = 10000;
   static final int DEFAULT_TIMEOUT = 1000;
   static final int DEFAULT_RETRY_TIMEOUT = 1000;
   static final int DEFAULT_LONG_TIMEOUT = 1000;
   static final int TYPE_PROBE = 1;
   static final int TYPE_VERSION_REQUEST = 48;
   static final int TYPE_HOST_REPLY = 49;
   static final int TYPE_BROADCAST_REQUEST = 54;
   static final int TYPE_PING_REQUEST = 55;
   static final int TYPE_PING_REPLY = 56;
   static final int TYPE_IDENTIFY_REPLY = 57;
   static final int TYPE_ERROR = 64;
   static final int BUFFER_SIZE = 512;
   static final int BROWSE_PORT = 1604;
   // the port of the browser last addressed: BROWSE_PORT, or the one its address names (host:port)
   static int browsePort = BROWSE_PORT;
   static final int MAGIC_COOKIE = -475464446;
   /**
    * Zero bytes that writeHeader appends after the cookie in every request header.
    */
   static final byte[] PADDING = new byte[20];
   /**
    * Static, so setUseV2Protocol changes the version-request flag and the resolveHost data offset
    * for all browsers at once.
    */
   protected static boolean useV2Protocol = false;
   private String hostName;
   /**
    * Every address the host name resolved to; requests go to each in turn.
    */
   protected InetAddress[] addresses;
   private ProxySettings config;
   private BrowseSocket socket;
   private static final int GROUP_SIZE = 5;
   private static final String GROUP_SEPARATOR = "-----";


   /**
    * Resolves the host eagerly, so an unknown name fails here with UnknownHostException; the given
    * socket is shared, not opened.
    */
   protected BrowserBase(String host, BrowseSocket socket) throws UnknownHostException {
      this.resolveHostAddresses(host);
      this.socket = socket;
      this.config = this.socket.getConfig();
   }

   /**
    * Used for a host learned from a reply packet, so no name lookup takes place; hostName holds
    * InetAddress.toString, which contains a slash.
    */
   private BrowserBase(InetAddress addr, BrowseSocket socket) {
      this.hostName = addr.toString();
      this.addresses = new InetAddress[]{addr};
      this.socket = socket;
      this.config = this.socket.getConfig();
   }

   private void resolveHostAddresses(String host) throws UnknownHostException {
      this.hostName = host;
      if (!PrivilegeState.isConnectDenied()) {
         PrivilegeManager.enablePrivilege("UniversalConnect");
      }

      this.addresses = InetAddress.getAllByName(host);
   }

   public void close() {
      if (this.socket != null) {
         this.socket.close();
         this.socket = null;
      }

   }

   /**
    * Recreates the socket with the same proxy settings when close has dropped it.
    */
   BrowseSocket getSocket() throws SocketException {
      if (this.socket == null) {
         if (!PrivilegeState.isConnectDenied()) {
            PrivilegeManager.enablePrivilege("UniversalConnect");
         }

         this.socket = new BrowseSocket(this.config);
      }

      return this.socket;
   }

   public String toString() {
      return this.hostName;
   }

   private static boolean isBroadcastAddress(InetAddress address) {
      byte[] ipBytes = address.getAddress();
      return ipBytes[0] == -1 && ipBytes[1] == -1 && ipBytes[2] == -1 && ipBytes[3] == -1;
   }

   private static boolean isBroadcastString(String host) {
      return "255.255.255.255".equals(host.trim());
   }

   private boolean isBroadcast() {
      return isBroadcastAddress(this.addresses[0]);
   }

   public void waitForReply() {
      this.waitForReply(DEFAULT_WAIT_MS);
   }

   public void waitForReply(int time) {}

   public byte[] getExtraData() {
      return null;
   }

   public void reset() {}

   public static final void setUseV2Protocol(boolean enabled) {
      useV2Protocol = enabled;
   }

   /**
    * Up to 15 browser addresses, from the numbered TcpBrowserAddress keys first, then the user
    * WFClient section, then the global tcp/ip section; each source is tried only when the previous
    * one gave null.
    */
   public static final String[] getBrowserAddresses(IcaProfileReader profile) {
      int maxBrowsers = 15;
      String[] result = IcaProfileHelper.readNumberedValues(profile, "TcpBrowserAddress", maxBrowsers);
      if (result == null) {
         result = IcaProfileHelper.readIndexedValues(profile, "user", "WFClient", "TcpBrowserAddress", maxBrowsers);
      }

      if (result == null) {
         result = IcaProfileHelper.readIndexedValues(profile, "global", "tcp/ip", "TcpBrowserAddress", maxBrowsers);
      }

      return result;
   }

   /**
    * Returns null when the socket can't be opened or no browser is found; in both cases no open
    * socket is left behind, otherwise the returned browser owns it.
    */
   public static MasterBrowser createMasterBrowser(String[] addresses, ProxySettings config) {
      if (!PrivilegeState.isConnectDenied()) {
         PrivilegeManager.enablePrivilege("UniversalConnect");
      }

      MasterBrowser browser = null;
      BrowseSocket socket = null;

      try {
         socket = new BrowseSocket(config);
      } catch (SocketException e) {
         return null;
      } catch (SecurityException e) {
         return null;
      }

      try {
         browser = createMasterBrowser(addresses, socket);
      } finally {
         if (browser == null && socket != null) {
            socket.close();
         }

      }

      return browser;
   }

   // Addresses come in groups of five; an empty or "-----" group start means a broadcast probe, tried once.
   private static MasterBrowser createMasterBrowser(String[] addresses, BrowseSocket socket) {
      boolean broadcastTried = false;

      // The index steps by five, so with seven entries the groups start at 0 and 5; a group ends
      // early at a null or separator entry.
      for(int a = 0; addresses != null && addresses.length > 0 && a < addresses.length; a += GROUP_SIZE) {
         if (addresses[a] != null && !addresses[a].equals(GROUP_SEPARATOR)) {
            // Four rounds per group: each round sends a version request to every entry of the
            // group, splitting an entry on commas, and then waits once for a host reply.
            for(int b = 0; b < 4; ++b) {
               for(int c = a; c < addresses.length && c < a + GROUP_SIZE && addresses[c] != null && !addresses[c].equals(GROUP_SEPARATOR); ++c) {
                  StringTokenizer tokens = new StringTokenizer(addresses[c], ",");

                  while(tokens.hasMoreTokens()) {
                     try {
                        // Unresolvable names are skipped so the rest of the group is still tried.
                        addHost(socket, tokens.nextToken().trim());
                     } catch (UnknownHostException e) {
                        ;
                     }
                  }
               }

               MasterBrowser browser = findMasterBrowser(socket);
               if (browser != null) {
                  return browser;
               }
            }
         } else if (!broadcastTried) {
            try {
               for(int b = 0; b < 4; ++b) {
                  MasterBrowser browser = probeBroadcast(socket);
                  if (browser != null) {
                     return browser;
                  }
               }
            } catch (UnknownHostException e) {
               ;
            }

            // Set even after a failed probe, so later empty groups and the final fallback don't
            // broadcast again.
            broadcastTried = true;
         }
      }

      // When no group asked for a broadcast, it is still tried as a last resort.
      if (!broadcastTried) {
         try {
            for(int b = 0; b < 4; ++b) {
               MasterBrowser browser = probeBroadcast(socket);
               if (browser != null) {
                  return browser;
               }
            }
         } catch (UnknownHostException e) {
            ;
         }
      }

      return null;
   }

   private static MasterBrowser probeBroadcast(BrowseSocket socket) throws UnknownHostException {
      return probeBroadcast(socket, DEFAULT_TIMEOUT);
   }

   /**
    * Creates a throwaway browser for the socket's broadcast address and sends it a version request
    * through verifyHost.
    */
   private static MasterBrowser probeBroadcast(BrowseSocket socket, int timeout) throws UnknownHostException {
      String broadcast = socket.getBroadcastAddress();
      ProxySettings config = socket.getConfig();
      BrowserBase browser = new BrowserBase(broadcast, socket);
      return browser.verifyHost();
   }

   private MasterBrowser verifyHost() {
      return this.verifyHost(DEFAULT_TIMEOUT);
   }

   /**
    * A lookup failure and a socket failure both give null, the same result as no reply.
    */
   private MasterBrowser verifyHost(int timeout) {
      MasterBrowser result = null;

      try {
         this.getSocket();
         addHost(this.socket, this.hostName);
         result = findMasterBrowser(this.socket, timeout);
      } catch (UnknownHostException e) {
         ;
      } catch (SocketException e) {
         ;
      }

      return result;
   }

   public boolean ping(byte[] extraData) {
      return this.ping(extraData, DEFAULT_TIMEOUT);
   }

   /**
    * Sends a broadcast request to each address in turn and returns true on the first packet
    * receiveReply hands back for type 55, which can also be an error-type packet. A receive
    * timeout is an IOException, so it only moves on to the next address.
    */
   public boolean ping(byte[] extraData, int timeout) {
      boolean result = false;

      try {
         this.getSocket();
         BrowseSocket socket = this.socket;
         socket.getLocalPort();
         byte[] packetData = buildBroadcastRequest(null);

         for(int b = 0; b < this.addresses.length; ++b) {
            DatagramPacket packet = new DatagramPacket(packetData, packetData.length, this.addresses[b], browsePort);

            try {
               socket.send(packet);
               DatagramPacket reply = receiveReply(socket, 55, timeout);
               if (reply != null) {
                  return true;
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

   private static void addHost(BrowseSocket socket, String host) throws UnknownHostException {
      int colon = host.indexOf(':') == host.lastIndexOf(':') ? host.indexOf(':') : -1;
      browsePort = colon < 0 || colon == host.length() - 1 ? BROWSE_PORT : Integer.parseInt(host.substring(colon + 1));
      host = colon < 0 ? host : host.substring(0, colon);
      int flags = (isBroadcastString(host)?1:0) | (useV2Protocol?2:0);
      sendToHost(socket, host, buildVersionRequest(flags));
   }

   private static MasterBrowser findMasterBrowser(BrowseSocket socket) {
      return findMasterBrowser(socket, DEFAULT_TIMEOUT);
   }

   /**
    * Takes the first type-49 reply receiveReply returns, reads the master's IPv4 address from
    * bytes 32 to 35, and returns a browser for it only if that master answers a ping.
    */
   private static MasterBrowser findMasterBrowser(BrowseSocket socket, int timeout) {
      try {
         DatagramPacket reply = receiveReply(socket, TYPE_HOST_REPLY, timeout);
         if (reply != null) {
            reply.getAddress();
            byte[] bytes = reply.getData();
            int length = reply.getLength();
            if (length >= 35) {
               String hostName = readIpAddress(bytes, 32);
               MasterBrowser browser = new MasterBrowser(hostName, socket);
               if (browser == null || !browser.ping(null)) {
                  return null;
               }

               return browser;
            }
         }
      } catch (IOException e) {
         ;
      }

      return null;
   }

   private static void sendToBroadcast(BrowseSocket socket, String host) throws UnknownHostException {
      sendToHost(socket, host, buildBroadcastRequest(null));
   }

   private static BrowserBase findRemoteBrowser(BrowseSocket socket) {
      return findRemoteBrowser(socket, DEFAULT_TIMEOUT);
   }

   private static BrowserBase findRemoteBrowser(BrowseSocket socket, int timeout) {
      try {
         DatagramPacket reply = receiveReply(socket, 55, timeout);
         if (reply != null) {
            InetAddress addr = reply.getAddress();
            return new BrowserBase(addr, socket);
         }
      } catch (IOException e) {
         ;
      }

      return null;
   }

   /**
    * Writes the short 2, then the type as two big-endian bytes, then as much of extra as fits
    * before the stream holds 20 bytes, and pads with zeros up to 20.
    */
   static byte[] buildPacket(int type, byte[] extra) {
      ByteArrayOutputStream result = new ByteArrayOutputStream();
      PacketWriter.writeShort(result, 2);
      result.write((byte)(type >> 8));
      result.write((byte)type);

      int l;
      for(l = 0; l < extra.length && result.size() < 20; ++l) {
         result.write(extra[l]);
      }

      while(result.size() < 20) {
         result.write(0);
      }

      return result.toByteArray();
   }

   /**
    * Header with version 1 and command 48, followed by the flags built in addHost.
    */
   private static byte[] buildVersionRequest(int flags) {
      PatchableByteArrayOutputStream result = new PatchableByteArrayOutputStream();
      writeHeader(result, 1, TYPE_VERSION_REQUEST);
      PacketWriter.writeShort(result, flags);
      return result.toByteArray();
   }

   /**
    * Header with command 54, then the length of browseData (0 for null) and a 16-bit offset fixup
    * for the data itself.
    */
   private static byte[] buildBroadcastRequest(byte[] browseData) {
      PatchableByteArrayOutputStream result = new PatchableByteArrayOutputStream();
      writeHeader(result, 1, TYPE_BROADCAST_REQUEST);
      PacketWriter.writeShort(result, browseData == null?0:browseData.length);
      result.addOffset16Fixup(browseData);
      return result.toByteArray();
   }

   protected static void writeHeader(PatchableByteArrayOutputStream str, int version, int command) {
      writeHeader(str, version, command, false);
   }

   /**
    * Every request starts with an offset marker, a version byte, a command byte, the 4-byte cookie
    * and 20 zero bytes; replies are read with the version at byte 2 and the type at byte 3.
    */
   protected static void writeHeader(PatchableByteArrayOutputStream str, int version, int command, boolean useV2) {
      str.writeOffsetMarker();
      str.write(version);
      str.write(command);
      PacketWriter.writeInt(str, MAGIC_COOKIE);
      str.write(PADDING, 0, 20);
   }

   /**
    * Sends to every address the host resolves to; a failed send is skipped so the others still go
    * out, while a failed lookup reaches the caller.
    */
   private static void sendToHost(BrowseSocket socket, String host, byte[] packetData) throws UnknownHostException {
      boolean sent = false;
      if (!PrivilegeState.isConnectDenied()) {
         PrivilegeManager.enablePrivilege("UniversalConnect");
      }

      InetAddress[] addresses = InetAddress.getAllByName(host);

      for(int b = 0; b < addresses.length; ++b) {
         DatagramPacket packet = new DatagramPacket(packetData, packetData.length, addresses[b], browsePort);

         try {
            socket.send(packet);
            sent = true;
         } catch (IOException e) {
            ;
         }
      }

   }

   /**
    * Waits up to timeout ms for a datagram whose byte 3 is expectedType or TYPE_ERROR, drops any
    * other packet and shrinks the socket timeout to the time left. With 1000 ms and a wrong packet
    * after 300 ms, the next wait is about 700 ms. A socket timeout is an IOException, not a
    * SocketException, so it leaves the method as that exception rather than as a null result.
    */
   protected static DatagramPacket receiveReply(BrowseSocket socket, int expectedType, int timeout) throws IOException {
      long endTime = (long)timeout + System.currentTimeMillis();
      byte[] packetBuffer = new byte[BUFFER_SIZE];
      DatagramPacket replyPacket = new DatagramPacket(packetBuffer, packetBuffer.length);
      DatagramPacket result = null;
      if (!PrivilegeState.isConnectDenied()) {
         PrivilegeManager.enablePrivilege("UniversalConnect");
      }

      while(result == null && timeout > 0) {
         // Reset on every pass, because receive shrinks the packet's length to the size of the
         // last datagram.
         replyPacket.setData(packetBuffer);
         replyPacket.setLength(packetBuffer.length);
         socket.setTimeout(timeout);

         // Up to three receive attempts; SocketException and SecurityException are swallowed and
         // retried.
         for(int b = 3; b > 0; --b) {
            try {
               socket.receive(replyPacket);
               break;
            } catch (SocketException e) {
               ;
            } catch (SecurityException e) {
               ;
            }
         }

         byte[] replyData = replyPacket.getData();
         // Packets shorter than four bytes have no type byte and are dropped.
         if (replyPacket.getLength() >= 4) {
            int replyType = replyData[3] & 255;
            if (replyType == expectedType) {
               result = replyPacket;
            } else if (replyType == TYPE_ERROR) {
               result = replyPacket;
            }
         }

         timeout = (int)(endTime - System.currentTimeMillis());
      }

      return result;
   }

   /**
    * Formats four bytes as dotted decimal, masking each with 255 so a byte of -64 prints as 192.
    */
   private static String readIpAddress(byte[] in, int offset) {
      return (new StringBuffer(String.valueOf(in[offset] & 255))).append(".").append(in[offset + 1] & 255).append(".").append(in[offset + 2] & 255).append(".").append(in[offset + 3] & 255).toString();
   }

}
