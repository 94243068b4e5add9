package com.pelvaro.client.browse.http;

import com.pelvaro.client.io.net.ip.ProxyContext;
import com.pelvaro.client.io.net.ip.ProxyListener;
import com.pelvaro.client.io.net.ip.ProxySocket2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * One socket to host:port, created through the proxy factory. The stream getters return null until
 * open() has run.
 */
class HttpConnection {


  String host;
  int port;
  ProxyContext socketFactory;
  Socket socket;
  InputStream input;
  OutputStream output;
  private ProxyListener connectionSettings;

  /**
   * Prepares a connection.
   *
   * @param host     host name to connect to.
   * @param port     port number to connect to.
   * @param factory  abstracts the creation of sockets to any host.
   * @param settings the connection settings.
   */
  HttpConnection(String host, int port,
                 ProxyContext factory, ProxyListener settings) {
    this.host = host;
    this.port = port;
    this.socketFactory = factory;
    this.connectionSettings = settings;
  }

  void open()
          throws IOException {
    socket = new ProxySocket2(host, port, socketFactory, null, connectionSettings);
    // Input is wrapped in HttpInputStream. Output is the raw socket stream.
    input = new HttpInputStream(socket.getInputStream());
    output = socket.getOutputStream();
  }

  void close()
          throws IOException {
    if (socket != null) {
      try {
        socket.close();
      } finally {
        // The socket is cleared even if close throws, so a second close does nothing. The stream
        // fields keep their old values.
        socket = null;
      }
    }
  }

  InputStream getInputStream() {
    return input;
  }

  OutputStream getOutputStream() {
    return output;
  }

  /**
   * Returns a string representation of the host.
   *
   * @return <host>:<port>
   */
  public String toString() {
    return host + ":" + port;
  }
}
