package com.pelvaro.zalmerix.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/** The default implementation for creating plain server sockets
 */
class DefaultServerSocketFactory extends ServerSocketFactory {

  public DefaultServerSocketFactory() {
  }


  /** Returns a plain server socket bound to the specified port.
   *
   * @param port the port to bind to
   * @exception IOException if any IO errors occur
   */
  public ServerSocket createServerSocket(int port) throws IOException {
    // Port 0 lets the system choose a free port; an occupied port makes the constructor throw
    // IOException.
    return new ServerSocket(port);
  }


  /** Returns a plain server socket bound to the specified port with the
   * specified backlog.
   * @param port the port to bind to
   * @param backlog how many connections are queued
   */
  public ServerSocket createServerSocket(int port, int backlog)
    throws IOException {
    // A backlog of zero or less falls back to the library's default queue length.
    return new ServerSocket(port, backlog);
  }


  /** Returns a plain server socket bound to the specified port with the
   * specified backlog and address.
   *
   * @param port      the port to bind to
   * @param backlog   how many connections are queued
   * @param ifaddress the address to bind to
   */
  public ServerSocket createServerSocket(
      int port,
      int backlog,
      InetAddress ifaddress
  ) throws IOException {
    // A null address binds to all local interfaces.
    return new ServerSocket(port, backlog, ifaddress);
  }
}
