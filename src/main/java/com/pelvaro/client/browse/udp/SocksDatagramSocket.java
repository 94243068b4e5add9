/*
 * A DatagramSocket that speaks the SOCKS5 UDP relay format. send wraps each outgoing datagram in
 * the SOCKS request header and sends it to the address and port set on its internal packet through
 * setPacketAddress and setPacketPort. receive strips that header from incoming datagrams before
 * the caller sees them.
 */
package com.pelvaro.client.browse.udp;

import com.pelvaro.client.PrivilegeState;
import com.pelvaro.client.module.transport.tcp.SocksConstants;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.SocketException;

import netscape.security.PrivilegeManager;

public class SocksDatagramSocket extends DatagramSocket implements SocksConstants {

   /**
    * Reused for every send; bytes 0 to 2 (reserved and fragment) are never written, so they stay
    * zero.
    */
   byte[] buffer;
   private DatagramPacket packet;

   public SocksDatagramSocket() throws SocketException {
      this.buffer = new byte[32];
      this.packet = new DatagramPacket(this.buffer, this.buffer.length);
   }

   public void setPacketAddress(InetAddress address) {
      this.packet.setAddress(address);
   }

   public void setPacketPort(int port) {
      this.packet.setPort(port);
   }

   /**
    * Grows the buffer only when needed; a smaller datagram reuses the larger array with a shorter
    * length.
    */
   private void prepareBuffer(int length) {
      if (length > this.buffer.length) {
         this.buffer = new byte[length];
         this.packet.setData(this.buffer);
      }

      this.packet.setLength(length);
   }

   private byte[] resolveBroadcastAddress() throws RuntimeException, IOException {
      PrivilegeManager.enablePrivilege("UniversalPropertyRead");
      String broadcastHost = System.getProperty("ICAsocks5BroadcastAddr");
      InetAddress broadcastAddr = InetAddress.getByName(broadcastHost);
      return broadcastAddr.getAddress();
   }

   public void send(DatagramPacket packet) throws IOException {
      byte[] data = packet.getData();
      int dataLength = packet.getLength();
      // SOCKS UDP header: reserved, fragment, address type (IPv4), address, port
      this.prepareBuffer(dataLength + 10);
      this.buffer[3] = 1;
      byte[] addrBytes = packet.getAddress().getAddress();
      System.arraycopy(addrBytes, 0, this.buffer, 4, 4);
      // A first address byte of 255 marks a broadcast; when system properties can be read and
      // resolving ICAsocks5BroadcastAddr succeeds, that address replaces it, otherwise the
      // original is kept.
      if (this.buffer[4] == -1 && !PrivilegeState.isPropertyReadDenied()) {
         try {
            byte[] broadcastBytes = this.resolveBroadcastAddress();
            System.arraycopy(broadcastBytes, 0, this.buffer, 4, 4);
         } catch (Exception e) {
            ;
         }
      }

      int port = packet.getPort();
      // The port is written big-endian: 1604 becomes 0x06, 0x44.
      this.buffer[8] = (byte)(port >> 8);
      this.buffer[9] = (byte)port;
      System.arraycopy(data, packet.getOffset(), this.buffer, 10, dataLength);
      super.send(this.packet);
   }

   /**
    * SOCKS5 header sizes: 4 fixed bytes and 2 port bytes around either a 4-byte IPv4 address, a
    * 16-byte IPv6 address or a length-prefixed name; a 9-char name gives 7 + 9 = 16. A nonzero
    * fragment byte raises ProtocolException.
    */
   private int socksHeaderLength(byte[] packet) throws ProtocolException {
      if (packet[2] != 0) {
         throw new ProtocolException("SOCKS fragmentation not supported.");
      } else {
         switch(packet[3]) {
         case 1:
            return 10;
         case 3:
            return 7 + (packet[4] & 0xff);
         case 4:
            return 22;
         default:
            throw new ProtocolException("Unrecognised SOCKS address type.");
         }
      }
   }

   public void receive(DatagramPacket packet) throws IOException {
      // setLength below also caps what the next receive takes; give a reused packet its buffer back.
      packet.setLength(packet.getData().length - packet.getOffset());
      super.receive(packet);
      byte[] data = packet.getData();
      int headerLength = this.socksHeaderLength(data);
      int dataLength = packet.getLength() - headerLength;
      // Moves the payload to the start of the array so callers read it from index 0.
      System.arraycopy(data, headerLength, data, 0, dataLength);
      packet.setLength(dataLength);
   }
}
