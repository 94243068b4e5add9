package com.pelvaro.sdk.security.ssl;

import com.pelvaro.zalmerix.net.ssl.SslSocket2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Implements the SSL socket.
 */
public class SslSocket extends Socket implements  com.pelvaro.sdk.security.Socket
{
  protected Socket socket = null;
  protected SslInputStream sslInputStream = null;
  protected SslOutputStream sslOutputStream = null;

  /**
   * Creates an instance of the SSL socket with no underlying connection.
   * It can only be used by subclasses.
   */
  protected SslSocket()
    {}

  /**
   * Creates an SSL socket.
   * @param host
   * @param port
   */
  public SslSocket(String host, int port)
    throws UnknownHostException, IOException
  {
    socket = new Socket(host, port);
    sslInputStream = new SslInputStream(socket.getInputStream());
    sslOutputStream = new SslOutputStream(socket.getOutputStream());
  }

  /**
   * Creates an SSL socket.
   * @param host
   * @param port
   */
  public SslSocket (InetAddress host, int port)
    throws IOException
  {
    socket = new Socket(host, port);
    sslInputStream = new SslInputStream(socket.getInputStream());
    sslOutputStream = new SslOutputStream(socket.getOutputStream());
  }

  /**
   * Creates an SSL socket.
   * @param host
   * @param port
   * @param localAddress
   * @param localPort
   */
  public SslSocket(String host, int port, InetAddress localAddress, int localPort)
    throws IOException
  {
    socket = new Socket(host, port, localAddress, localPort);
    sslInputStream = new SslInputStream(socket.getInputStream());
    sslOutputStream = new SslOutputStream(socket.getOutputStream());
  }

  public SslSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
    throws IOException
  {
    socket = new Socket(address, port, localAddress, localPort);
    sslInputStream = new SslInputStream(socket.getInputStream());
    sslOutputStream = new SslOutputStream(socket.getOutputStream());
  }

  public SslSocket(String host, int port, boolean stream)
    throws IOException
  {
    socket = new Socket(host, port, stream);
    sslInputStream = new SslInputStream(socket.getInputStream());
    sslOutputStream = new SslOutputStream(socket.getOutputStream());
  }

  public SslSocket(InetAddress host, int port, boolean stream)
    throws IOException
  {
    socket = new Socket(host, port, stream);
    sslInputStream = new SslInputStream(socket.getInputStream());
    sslOutputStream = new SslOutputStream(socket.getOutputStream());
  }

  /**
   * Returns the IP address either to which the socket is connected or to
   * which it was bound.
   * @return The address to which the socket is connected
   */
  public InetAddress getInetAddress()
  {
    return socket.getInetAddress();
  }


  /**
   * Returns the local IP address to which the socket is bound.
   * @return The local address of the socket
   */
  public InetAddress getLocalAddress ()
  {
    return socket.getLocalAddress();
  }

  /**
   * Returns the port number either to which the socket is connected or to
   * which it was bound.
   * @return The port to which the socket is connected
   */
  public int getPort()
  {
    return socket.getPort();
  }


  /**
   * Returns the local port number to which the socket is bound.
   * @return The local port of the socket
   */
  public int getLocalPort()
  {
    return socket.getLocalPort();
  }


  public InputStream getInputStream()
    throws IOException
  {
    return sslInputStream;
  }

  public OutputStream getOutputStream()
    throws IOException
  {
    return sslOutputStream;
  }

  public void setTcpNoDelay(boolean on)
    throws SocketException
  {
    socket.setTcpNoDelay(on);
  }

  public boolean getTcpNoDelay()
    throws SocketException
  {
    return socket.getTcpNoDelay();
  }

  public void setSoLinger(boolean on, int val)
    throws SocketException
  {
    socket.setSoLinger(on, val);
  }

  public int getSoLinger()
    throws SocketException
  {
    return socket.getSoLinger();
  }

  public synchronized void setSoTimeout(int val)
      throws SocketException
  {
    socket.setSoTimeout(val);
  }

  public synchronized int getSoTimeout()
    throws SocketException
  {
    return socket.getSoTimeout();
  }

  public synchronized void close()
    throws IOException
  {
    socket.close();
  }

  public String toString()
  {
    return socket.toString();
  }


  /** Clears the session database (used for session re-use on the client side)
   of the underlying socket.
*/
  public void clearSessionDatabase()
  {
    if(socket instanceof com.pelvaro.sdk.security.Socket)
    ((com.pelvaro.sdk.security.Socket) socket).clearSessionDatabase();
    else if(socket instanceof SslSocket2)
    ((SslSocket2) socket).getSession().invalidate();
  }
  
 /**
 Returns the overhead imposed by any framing applied to application data
*/ 
  public int getFramingOverhead()
  {
  	int retVal=0;
    if(socket instanceof com.pelvaro.sdk.security.Socket)
    	retVal=((com.pelvaro.sdk.security.Socket) socket).getFramingOverhead();
    else if(socket instanceof SslSocket2)
    {
      String[] suites=((SslSocket2) socket).getSupportedCipherSuites();
      int blockSize=0;
      int macSize=16;
      for(int i=0;i<suites.length;i++)
      {
        if(suites[i].indexOf("3DES")>=0)
          blockSize=8;
        if(suites[i].indexOf("SHA")>=0)
          macSize=20;
      }
      // 5-byte record header plus cipher block and MAC sizes
      return 5+blockSize+macSize;
    }
    return retVal;
  }
  
  public SslSocket(Socket socket)
    throws IOException
  {
    this.socket = socket;
    sslInputStream = new SslInputStream(this.socket.getInputStream());
    sslOutputStream = new SslOutputStream(this.socket.getOutputStream());
  }
}
