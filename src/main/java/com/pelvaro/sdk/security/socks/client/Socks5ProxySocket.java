package com.pelvaro.sdk.security.socks.client;

import com.pelvaro.sdk.security.SocketFactory;
import com.pelvaro.sdk.security.exceptions.Socks5Exception;
import com.pelvaro.sdk.security.exceptions.Socks5RedirectionException;
import com.pelvaro.sdk.security.socks.Socks5Socket;
import com.pelvaro.sdk.security.socks.authentication.RelayHandle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * This class represents a client-side SOCKS 5 proxy socket.
 * <p>
 * The original style constructors for the Socket class are supported as
 * is the ability to negotiate the connection to a destination. The standard
 * methods on Socket are overridden to pass through to the socket connected
 * to the SOCKS 5 server.
 * <p>
 * This proxy socket may wrap a
 * {@link com.pelvaro.sdk.security.Socket Socket}.
 */
public class Socks5ProxySocket extends Socket implements Socks5Socket
{
  // The socket which is connected to the SOCKS 5 server:
  // note that the protected no-argument constructor
  // will leave this variable null.
  protected Socket socket = null;
  
  /**
   * Set by setDestination or connectToDestination; sendConnectRequest reads it, so it must be
   * non-null before negotiation.
   */
  private String destinationHost;
  private int destinationPort;
  /**
   * Filled from the server's connect reply; stays null until a successful reply is read.
   */
  private String boundHost;
  private int boundPort;


  /**
   * Subclasses may invoke this constructor to create a socket without
   * a wrapped socket delegate.
   */
  protected Socks5ProxySocket()
  {
  }
  
// Original Socket constructors, retained for compatibility with java.net.Socket

  /**
   * Create a SOCKS 5 proxy socket connected to the specified host and port.
   * 
   * @param host  the host name to connect the socket to
   * @param port  the port number to connect the socket to
   * @throws UnknownHostException  if the <code>host</code> is not known
   * @throws IOException  if there is a communications failure with the host
   */
  public Socks5ProxySocket(String host, int port)
    throws UnknownHostException, IOException
  {
    // Every Socket override delegates to this inner socket; this object's own inherited socket
    // state is never connected.
    socket = new Socket(host, port);
  }

  /**
   * Create a SOCKS 5 proxy socket connected to the specified host and port.
   * 
   * @param host  the host name to connect the socket to
   * @param port  the port number to connect the socket to
   * @throws IOException  if there is a communications failure with the host
   */
  public Socks5ProxySocket(InetAddress host, int port)
    throws IOException
  {
    socket = new Socket(host, port);
  }

  /**
   * Create a SOCKS 5 proxy socket connected to the specified host and port,
   * bound to the specified local address and local port.
   * 
   * @param host  the host name to connect the socket to
   * @param port  the port number to connect the socket to
   * @param localAddr  the local address on which the socket is bound
   * @param localPort  the local port on which the socket is bound, a port of
   *                   zero selects a free port
   * @throws IOException  if there is a communications failure with the host
   */
  public Socks5ProxySocket(String host, int port, InetAddress localAddr,
      int localPort) throws IOException
  {
    socket = new Socket(host, port, localAddr, localPort);
  }

  /**
   * Create a SOCKS 5 proxy socket connected to the specified host and port,
   * bound to the specified local address and local port.
   * 
   * @param host  the host name to connect the socket to
   * @param port  the port number to connect the socket to
   * @param localAddr  the local address on which the socket is bound
   * @param localPort  the local port on which the socket is bound, a port of
   *                   zero selects a free port
   * @throws IOException  if there is a communications failure with the host
   */
  public Socks5ProxySocket(InetAddress host, int port, InetAddress localAddr,
      int localPort) throws IOException
  {
    socket = new Socket(host, port, localAddr, localPort);
  }

  /**
   * Create a streaming or datagram SOCKS 5 proxy socket connected to the
   * specified host and port.
   * 
   * @param host  the host name to connect the socket to
   * @param port  the port number to connect the socket to
   * @param stream  true to create a stream socket,
   *                otherwise a datagram socket is created
   * @throws IOException  if there is a communications failure with the host
   */
  public Socks5ProxySocket(String host, int port, boolean stream) throws IOException
  { 
    socket = new Socket(host, port, stream);
  }

  /**
   * Create a streaming or datagram SOCKS 5 proxy socket connected to the
   * specified host and port.
   * 
   * @param host  the host name to connect the socket to
   * @param port  the port number to connect the socket to
   * @param stream  true to create a stream socket,
   *                otherwise a datagram socket is created
   * @throws IOException  if there is a communications failure with the host
   */
  public Socks5ProxySocket(InetAddress host, int port, boolean stream)
    throws IOException
  {
    socket = new Socket(host, port, stream);
  }

  /**
   * Return the address to which this socket is connected.
   * 
   * @return the address to which this socket is connected
   */
  @Override public InetAddress getInetAddress()
  {
    // Delegated calls throw NullPointerException if the no-argument constructor left socket null.
    return socket.getInetAddress();
  }

  /**
   * Return the local address to which this socket is bound.
   * 
   * @return the local address to which this socket is bound
   */
  @Override public InetAddress getLocalAddress()
  {
    return socket.getLocalAddress();
  }

  /**
   * Return the remote port to which this socket is connected.
   * 
   * @return the remote port to which this socket is connected
   */
  @Override public int getPort()
  {
    return socket.getPort();
  }

  /**
   * Return the local port to which this socket is bound.
   * 
   * @return the local port to which this socket is bound
   */
  @Override public int getLocalPort()
  {
    return socket.getLocalPort();
  }

  /**
   * Return the input stream for this socket.
   * 
   * @return the input stream for this socket
   */
  @Override public InputStream getInputStream() throws IOException
  {
    return socket.getInputStream();
  }

  /**
   * Return the output stream for this socket.
   * 
   * @return the output stream for this socket
   */
  @Override public OutputStream getOutputStream() throws IOException
  {
    return socket.getOutputStream();
  }

  /**
   * Enable or disable the Nagle algorithm on the wrapped socket.
   * 
   * @param on  true to disable the Nagle algorithm
   * @throws SocketException  if the socket is closed or the socket option
   *                          fails
   * @see #getTcpNoDelay
   */
  @Override public void setTcpNoDelay(boolean on) throws SocketException
  {
    socket.setTcpNoDelay(on);
  }

  /**
   * Returns the enabled/disabled status of the Nagle algorithm.
   * 
   * @return true if the Nagle algorithm is disabled
   * @throws SocketException  if the socket is closed or the socket option
   *                          fails
   * @see #setTcpNoDelay
   */
  @Override public boolean getTcpNoDelay() throws SocketException
  {
    return socket.getTcpNoDelay();
  }

  /**
   * Sets the linger timeout in seconds on the wrapped socket.
   * 
   * @param on  true to enable linger support
   * @param val  the time-out value in seconds
   * @throws SocketException  if the socket is closed or the socket option
   *                          fails
   * @see #getSoLinger
   */
  @Override public void setSoLinger(boolean on, int val) throws SocketException
  {
    socket.setSoLinger(on, val);
  }

  /**
   * Returns the linger timeout or -1 if this option is not active.
   * 
   * @return the linger timeout for this socket in seconds
   * @throws SocketException  if the socket is closed or the socket option
   *                          fails
   * @see #setSoLinger
   */
  @Override public int getSoLinger() throws SocketException
  {
    return socket.getSoLinger();
  }

  /**
   * Enable/disable SO_TIMEOUT with the specified timeout, in milliseconds.
   * With this option set to a non-zero timeout, a call to read() for this
   * socket will block for only this amount of time.  If the timeout
   * expires, a <B>java.io.InterruptedIOException</B> is raised, though the
   * Socket is still valid.  The option <B>must</B> be enabled prior to entering
   * the blocking operation to have effect.  The timeout must be > 0.
   * A timeout of zero is interpreted as an infinite timeout.
   * 
   * @param timeout  the specified timeout, in milliseconds
   * @throws SocketException if there is an error in the underlying protocol,
   *                         it is closed or the socket option fails
   * @see    #getSoTimeout
   */
  @Override public synchronized void setSoTimeout(int timeout) throws SocketException
  {
    socket.setSoTimeout(timeout);
  }

  /**
   * Return the value of SO_TIMEOUT.
   * 
   * @return  the current SO_TIMEOUT value for this Socket
   * @throws  SocketException  if the socket is closed or the socket option fails
   * @see  #setSoTimeout
   */
  @Override public synchronized int getSoTimeout() throws SocketException
  {
    return socket.getSoTimeout();
  }

  /**
   * Close the socket, thereby flushing any data and free resources
   * used by the socket.
   * 
   * @throws IOException  if there is an error in the underlying protocol
   */
  @Override public synchronized void close() throws IOException
  {
    // Closes only the wrapped socket, which this object treats as its own.
    socket.close();
  }
  
  /**
   * Return a friendly String representation of this Socks5ProxySocket.
   * 
   * @return a friendly String representation of this Socks5ProxySocket
   */
  @Override public String toString()
  {
    return socket.toString();
  }

  

// Secure constructors

  /**
   * Create a SOCKS 5 proxy socket connected to the specified SOCKS 5 proxy
   * host and port and establish a connection to the destination.
   * This call is equivalent to {@link #Socks5ProxySocket(String, int) Socks5ProxySocket(host, proxyPort)}
   * followed by {@link #connectToDestination(String, int) connectToDestination(destinationHost, destinationPort)}.
   * 
   * @param host  the host to connect the socket to
   * @param proxyPort  the port number to connect the socket to
   * @param destinationHost  the host that the SOCKS 5 server should connect to
   * @param destinationPort  the port that the SOCKS 5 server should connect to
   * @throws UnknownHostException  if <code>host</code> is unknown
   * @throws IOException    if there is a communications failure with the SOCKS 5 proxy
   * @throws Socks5Exception if there is a SOCKS 5 protocol error during setup
   */
  public Socks5ProxySocket(String host, int proxyPort, String destinationHost, int destinationPort)
    throws UnknownHostException, IOException, Socks5Exception
  {
    socket = new Socket(host, proxyPort);
    
    // The proxy connection must exist before the SOCKS handshake can be written to it.
    boolean negotiated = false;
    try
    {
      connectToDestination(destinationHost, destinationPort);
      negotiated = true;
    }
    finally
    {
      if (!negotiated)
      {
        closeQuietly();
      }
    }
  }

  /**
   * Create a SOCKS 5 proxy socket connected to the specified SOCKS 5 proxy
   * host and port and establish a connection to the destination.
   * This call is equivalent to {@link #Socks5ProxySocket(InetAddress, int) Socks5ProxySocket(host, proxyPort)}
   * followed by {@link #connectToDestination(String, int) connectToDestination(destinationHost, destinationPort)}.
   * 
   * @param host  the host to connect the socket to
   * @param proxyPort  the port number to connect the socket to
   * @param destinationHost  the host that the SOCKS 5 server should connect to
   * @param destinationPort  the port that the SOCKS 5 server should connect to
   * @throws IOException    if there is a communications failure with the SOCKS 5 proxy
   * @throws Socks5Exception if there is a SOCKS 5 protocol error during setup
   */
  public Socks5ProxySocket(InetAddress host, int proxyPort, String destinationHost, int destinationPort)
    throws IOException, Socks5Exception
  {
    socket = new Socket(host, proxyPort);
    
    boolean negotiated = false;
    try
    {
      connectToDestination(destinationHost, destinationPort);
      negotiated = true;
    }
    finally
    {
      if (!negotiated)
      {
        closeQuietly();
      }
    }
  }

  private void closeQuietly()
  {
    try
    {
      socket.close();
    }
    catch (IOException e)
    {
      // The negotiation failure is the error reported to the caller.
    }
  }
  
  /**
   * Create a SOCKS 5 proxy socket wrapping an existing socket and establish
   * a connection to the destination.
   * This call is equivalent to a Socket construction (by some other means)
   * followed by {@link #connectToDestination(String, int) connectToDestination(destinationHost, destinationPort)}.
   * 
   * @param socket          the wrapped socket that should be connected to the SOCKS 5 server
   * @param destinationHost  the host that the SOCKS 5 server should connect to
   * @param destinationPort  the port that the SOCKS 5 server should connect to
   * @throws IOException    if there is a socket communications failure
   * @throws Socks5Exception if there is a SOCKS 5 protocol error during setup
   */
  public Socks5ProxySocket(Socket socket, String destinationHost, int destinationPort)
    throws IOException, Socks5Exception
  {
    // The wrapped socket must already be connected to the SOCKS 5 server, since negotiation starts
    // immediately.
    this.socket = socket;
    
    // Negotiate the SOCKS 5 connection
    connectToDestination(destinationHost, destinationPort);
  }
  
  /**
   * Create a SOCKS 5 proxy socket which should be wrapped around an existing
   * socket which is connected to a SOCKS 5 server. A
   * destination must still be specified either during construction with
   * {@link #Socks5ProxySocket(Socket, String, int) Socks5ProxySocket(socket, destinationHost, destinationPort)}
   * or afterwards with a call to <code>connectToDestination(destinationHost, destinationPort)</code>.
   * 
   * @param socket  the existing socket to wrap
   * 
   * @see #connectToDestination(String, int)
   */
  public Socks5ProxySocket(Socket socket)
  {
    super();
    this.socket = socket;
  }
  
  /**
   * Specify or change the destination that the SOCKS 5 server should proxy data
   * to, without performing any negotiation.
   * 
   * @param destinationHost  the host that the SOCKS 5 server should connect to
   * @param destinationPort  the port that the SOCKS 5 server should connect to
   */
  public void setDestination(String destinationHost, int destinationPort)
  {
    this.destinationHost = destinationHost;
    this.destinationPort = destinationPort;
  }
  
  /**
   * Return the destination specified for this socket.
   * 
   * @return The destination specified for this socket.
   */
  public String getDestinationHost()
  {
    return destinationHost;
  }
  
  /**
   * Return the destination port specified for this socket.
   * 
   * @return The destination port specified for this socket.
   */
  public int getDestinationPort()
  {
    return destinationPort;
  }
  
  /**
   * {@inheritDoc}
   */
  public byte[] getToken()
  {
    // Both accessors act through a RelayHandle built on this socket, so the token is tied to this
    // socket's association.
    RelayHandle relayHandle = new RelayHandle(this);
    return (byte[]) relayHandle.getAssociation();
  }

  /**
   * {@inheritDoc}
   */
  public void setToken(byte[] token)
  {
    new RelayHandle(this).setAssociation(token);
  }

  /**
   * {@inheritDoc}
   */
  public int getFramingOverhead()
  {
    // Only a wrapped library socket adds framing; a plain socket reports no overhead.
    if (socket instanceof com.pelvaro.sdk.security.Socket)
    {
      return ((com.pelvaro.sdk.security.Socket)socket).getFramingOverhead();
    }
    return 0;
  }
  
  /**
   * Connect to the given destination through the SOCKS 5 server.
   * 
   * @param destinationHost  the host that the SOCKS 5 server should connect to
   * @param destinationPort  the port that the SOCKS 5 server should connect to
   * @throws IOException    if there is a communications failure with the SOCKS 5 proxy
   * @throws Socks5Exception if there is a SOCKS 5 protocol error during setup
   */
  public void connectToDestination(String destinationHost, int destinationPort)
    throws IOException, Socks5Exception
  {
    this.destinationHost = destinationHost;
    this.destinationPort = destinationPort;
    // Destination fields are set before negotiation because sendConnectRequest reads them.
    negotiateAuthentication();
  }

  //--------------------------------------------------------------------------
  // Implementation methods (handshaking and sending)
  //--------------------------------------------------------------------------

  private void negotiateAuthentication() throws IOException, Socks5Exception
  {
    // A registered authenticator performs the method negotiation itself
    if (SocketFactory.getAuthenticator() != null)
    {
      // The authenticator has done method negotiation, so the reply read is skipped and the
      // CONNECT request follows directly.
      SocketFactory.getAuthenticator().beginSocks5Handshake(this);
      sendConnectRequest();
    }
    else
    {
      // Write the client hello offering only the
      // "no authentication" method.
      
      byte[] clientHello = { 5, 1, 0 };
      // Bytes are version 5, one method offered, method 0 (no authentication).
      socket.getOutputStream().write(clientHello);
      socket.getOutputStream().flush();
      
      readMethodReply();
    }
  }
  
  /**
   * Reads until buffer is full, since a reply may come in several pieces; -1 at end of stream.
   */
  private int readFully(byte[] buffer) throws IOException
  {
    for (int done = 0, count; done < buffer.length; done += count)
    {
      count = socket.getInputStream().read(buffer, done, buffer.length - done);
      if (count == -1)
      {
        return -1;
      }
    }
    return buffer.length;
  }

  private void readMethodReply() throws IOException, Socks5Exception
  {
    byte[] serverMethodReply = new byte[2];
    // End of stream is reported as code 11.
    if (readFully(serverMethodReply) == -1)
    {
      throw new Socks5Exception(11);
    }
    
    // Anything but version 5 choosing method 0 is rejected with code 10.
    if (   serverMethodReply[0] != 5
        || serverMethodReply[1] != 0)
    {
      throw new Socks5Exception(10);
    }
    
    sendConnectRequest();
  }
  
  /**
   * Sends version 5, command 1 (CONNECT), reserved 0, address type 3 (domain name), then length,
   * name and port.
   */
  private void sendConnectRequest() throws IOException, Socks5Exception
  {
    // Get the destination address length and send the usual CONNECT request
    byte[] hostBytes = destinationHost.getBytes();
    
    byte[] socks5header = new byte[5];
    socks5header[0] = 5;
    socks5header[1] = 1;
    socks5header[2] = 0;
    socks5header[3] = 3;
    // The length byte holds at most 255; longer names wrap when cast. getBytes uses the platform
    // default charset.
    socks5header[4] = (byte) (hostBytes.length);
    
    byte[] socks5tail = new byte[2];
    // The port goes out in big-endian order, e.g. 443 becomes 0x01 0xBB.
    socks5tail[0] = (byte) ((destinationPort >> 8) & 0xff);
    socks5tail[1] = (byte) (destinationPort & 0xff);
    
    socket.getOutputStream().write(socks5header);
    socket.getOutputStream().write(hostBytes);
    socket.getOutputStream().write(socks5tail);
    socket.getOutputStream().flush();
    
    readConnectReply();
  }
  
  private void readConnectReply() throws IOException, Socks5Exception
  {
    // Check for a valid SOCKS 5 connect reply
    byte[] serverConnectReply = new byte[4];
    // The reply header is version, status, reserved and address type; end of stream before it is
    // code 11.
    if (readFully(serverConnectReply) == -1)
    {
      throw new Socks5RedirectionException(getDestinationHost(), getDestinationPort(), 11);
    }
    
    if (   serverConnectReply[0] == 5
        && serverConnectReply[1] == 0)
    {
      // The bound address follows, either as 4 IPv4 bytes or as a length
      // byte followed by a host name; then the 2-byte bound port.
      
      byte atyp = serverConnectReply[3];
      switch (atyp)
      {
      case 3:
        // A domain-name bound address has a length byte, then that many bytes.
        int hostLength = socket.getInputStream().read();
        if (hostLength == -1)
        {
          throw new Socks5Exception(11);
        }
        // A length of 0 makes an empty array, which read returns 0 for rather than -1, giving an
        // empty host.
        byte[] bytes = new byte[hostLength];
        if (readFully(bytes) == -1)
        {
          throw new Socks5Exception(11);
        }
        boundHost = new String(bytes);
        break;
      case 1:
        byte[] ipv4Bytes = new byte[4];
        if (readFully(ipv4Bytes) == -1)
        {
          throw new Socks5Exception(11);
        }
        boundHost = "";
        for (int iIPV4Byte = 0; iIPV4Byte < ipv4Bytes.length; iIPV4Byte++)
        {
          // Bytes are signed, so octets above 127 print as negatives, e.g. 0xC0 prints "-64".
          boundHost += String.valueOf(ipv4Bytes[iIPV4Byte]) + (iIPV4Byte < ipv4Bytes.length - 1 ? "." : "");
        }
        break;
      default:
        // Address types other than 1 and 3 are rejected with code 8.
        throw new Socks5Exception(8);
      }

      byte[] bytes = new byte[2];
      if (readFully(bytes) == -1)
      {
        throw new Socks5Exception(11);
      }
      // Big-endian port, masked to avoid sign extension, e.g. 0x1F 0x90 gives 8080.
      boundPort = ((bytes[0] & 0xff) << 8) + (bytes[1] & 0xff);
    }
    else if (serverConnectReply[0] == 5
        && serverConnectReply[1] != 0)
    {
      // Statuses 2 to 6 carry the destination in a redirection exception; 7, 8 and all others map
      // to plain SOCKS exceptions.
      switch (serverConnectReply[1])
      {
      case 2:
        throw new Socks5RedirectionException(getDestinationHost(), getDestinationPort(), 2);
      case 3:
        throw new Socks5RedirectionException(getDestinationHost(), getDestinationPort(), 3);
      case 4:
        throw new Socks5RedirectionException(getDestinationHost(), getDestinationPort(), 4);
      case 5:
        throw new Socks5RedirectionException(getDestinationHost(), getDestinationPort(), 5);
      case 6:
        throw new Socks5RedirectionException(getDestinationHost(), getDestinationPort(), 6);
      case 7:
        throw new Socks5Exception(7);
      case 8:
        throw new Socks5Exception(8);
      default:
        throw new Socks5Exception(1);
      }
    }
    else
    {
      // A reply whose version is not 5 is treated as a protocol failure, code 10.
      throw new Socks5Exception(10);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void clearSessionDatabase()
  {
    // Only a wrapped library socket has a session database; for a plain socket nothing happens.
    if (socket instanceof com.pelvaro.sdk.security.Socket)
    {
      ((com.pelvaro.sdk.security.Socket)socket).clearSessionDatabase();
    }
  }
}
