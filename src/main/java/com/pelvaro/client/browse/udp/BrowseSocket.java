/*
 * Wraps the UDP socket the browse code sends and receives through, choosing at open time between a
 * plain datagram socket and one relayed through a SOCKS proxy, and records the broadcast address
 * that fits that path. The constructor opens the socket at once. After close, the next send,
 * receive, port query or timeout change reopens it through ensureOpen. On the SOCKS path the TCP
 * control connection is kept in socksSocket, and a reopen that finds it still set only rebinds the
 * datagram socket.
 */
package com.pelvaro.client.browse.udp;

import com.pelvaro.client.PrivilegeState;
import com.pelvaro.client.io.net.ip.ProxySettings;
import com.pelvaro.client.module.transport.tcp.DirectSocket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import netscape.security.PrivilegeManager;

class BrowseSocket {

   /**
    * Null after close until ensureOpen reopens it.
    */
   private DatagramSocket socket;
   /**
    * TCP connection to the SOCKS proxy that owns the UDP relay; null on the direct path or after
    * close.
    */
   private DirectSocket socksSocket;
   private ProxySettings config;
   private String broadcastAddress;

   BrowseSocket(ProxySettings config) throws SocketException {
      this.config = config;
      this.openSocket();
   }

   private void openSocket() throws SocketException {
      // A null config always gives a plain socket; useDirectSocket is only consulted when a config
      // exists.
      if (this.config != null && !this.useDirectSocket()) {
         if (this.socksSocket == null) {
            ProxySettings params = this.config;
            String proxyHost = params.getProxyServer().host;

            try {
               InetAddress[] ae = InetAddress.getAllByName(proxyHost);
               IOException ioe = null;

               // Tries each address the proxy name resolves to and stops at the first that
               // connects; ioe keeps only the last failure, which is rethrown when none connects.
               for(int b = 0; b < ae.length && this.socksSocket == null; ++b) {
                  try {
                     this.socksSocket = new DirectSocket(ae[b], params.getProxyServer().port, null, 0);
                  } catch (IOException e) {
                     ioe = e;
                  }
               }

               if (this.socksSocket == null) {
                  throw ioe;
               }

               this.socksSocket.connectThroughProxy(params);
               // The broadcast target comes from the proxy host's first resolved address, not from
               // this machine's address.
               this.broadcastAddress = this.computeBroadcast(InetAddress.getByName(proxyHost));
            } catch (SocketException e) {
               // SocketException and its subclasses pass through unchanged; other IOExceptions are
               // wrapped so the method only throws SocketException.
               throw e;
            } catch (IOException e) {
               throw new SocketException((new StringBuffer("Failed to create SOCKS socket:\n")).append(e).toString());
            }
         }

         try {
            // Runs on every reopen, reusing an existing proxy connection.
            this.socket = this.socksSocket.bindUdp();
         } catch (SocketException e) {
            throw e;
         } catch (IOException e) {
            throw new SocketException((new StringBuffer("Failed to create SOCKS datagram socket:\n")).append(e).toString());
         }
      } else {
         this.socket = new DatagramSocket();
         this.broadcastAddress = "255.255.255.255";
      }

   }

   public void send(DatagramPacket packet) throws IOException {
      this.ensureOpen();
      this.socket.send(packet);
   }

   public void receive(DatagramPacket packet) throws IOException {
      this.ensureOpen();
      this.socket.receive(packet);
   }

   public int getLocalPort() throws SocketException {
      this.ensureOpen();
      return this.socket.getLocalPort();
   }

   public void setTimeout(int timeout) throws SocketException {
      this.ensureOpen();
      this.socket.setSoTimeout(timeout);
   }

   ProxySettings getConfig() {
      return this.config;
   }

   String getBroadcastAddress() {
      return this.broadcastAddress;
   }

   /**
    * Returns true, meaning a plain socket, when system properties can't be read, when
    * socksProxyHost is already set for the JVM, when reading it is refused, or when the configured
    * proxy is neither SOCKS nor SOCKS v5.
    */
   private boolean useDirectSocket() {
      if (PrivilegeState.isPropertyReadDenied()) {
         return true;
      } else {
         PrivilegeManager.enablePrivilege("UniversalPropertyRead");

         try {
            if (System.getProperty("socksProxyHost") != null) {
               return true;
            }
         } catch (SecurityException e) {
            return true;
         }

         int pv = this.config.getProxyType();
         return !(pv == ProxySettings.PROXY_TYPE_SOCKS || pv == ProxySettings.PROXY_TYPE_SOCKS_V5);
      }
   }

   private String computeBroadcast(InetAddress addr) {
      byte[] ipBytes = addr.getAddress();
      // Masking with 240 keeps only the top four bits, which is all the class tests below need.
      int msb = ipBytes[0] & 240;
      StringBuffer result = new StringBuffer();
      // Masking with 255 turns Java's signed byte into 0..255.
      result.append(ipBytes[0] & 255).append(".");
      if (msb < 128) {
         result.append("255.");
      } else {
         result.append(ipBytes[1] & 255).append(".");
      }

      if (msb < 192) {
         result.append("255.");
      } else {
         result.append(ipBytes[2] & 255).append(".");
      }

      if (msb < 224) {
         result.append("255");
      } else {
         result.append(ipBytes[2] & 255);
      }

      return result.toString();
   }

   /**
    * Closes the proxy connection first, ignoring its IOException, then the datagram socket; both
    * fields go null so ensureOpen rebuilds the whole path.
    */
   public void close() {
      if (this.socksSocket != null) {
         try {
            this.socksSocket.close();
         } catch (IOException e) {
            ;
         }

         this.socksSocket = null;
      }

      if (this.socket != null) {
         this.socket.close();
         this.socket = null;
      }

   }

   private void ensureOpen() throws SocketException {
      if (this.socket == null) {
         this.openSocket();
      }

   }

}
