package com.pelvaro.zalmerix.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/** ServerSocketFactory is similar to SocketFactory in that it
 * is used to create ServerSockets.
 */
public abstract class ServerSocketFactory {

  /**
   * Shared default instance, created lazily by getDefault.
   */
  private static ServerSocketFactory  instance;

  protected ServerSocketFactory() {
  }


  /** Returns the default instance of ServerSocketFactory.
   */
  public static synchronized ServerSocketFactory getDefault() {
    // Synchronization ensures only one default factory is built even under concurrent first calls.
    if (instance == null) {
      instance = new DefaultServerSocketFactory();
    }
    return instance;
  }


  /** Returns a server socket bound to the specified port.
   */
  public abstract ServerSocket createServerSocket(int port)
    throws IOException;


  /** Returns a server socket bound to the specified port with the specified
   *  backlog.
   *
   * @param port    the port to listen to
   * @param backlog how many connections are queued
   */
  public abstract ServerSocket createServerSocket(int port, int backlog)
    throws IOException;


  /** Returns a server socket bound to the specified port with the specified
   *  backlog and address.
   * @param port      the port to listen to
   * @param backlog   how many connections are queued
   * @param ifaddress the address to accept connections on
   */
  public abstract ServerSocket createServerSocket(
      int port,
      int backlog,
      InetAddress ifaddress
  ) throws IOException;
}
