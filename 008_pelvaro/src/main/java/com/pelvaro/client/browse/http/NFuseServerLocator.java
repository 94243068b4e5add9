package com.pelvaro.client.browse.http;

import java.io.IOException;
import java.net.ProtocolException;

import com.pelvaro.client.Environment;
import com.pelvaro.client.Platform;
import com.pelvaro.client.io.net.ip.ProxyContext;
import com.pelvaro.client.io.net.ip.ProxyListener;

/**
 * Wraps one QueryEngine connected to the first address that answered. All later requests reuse
 * that connection.
 */
class NFuseServerLocator {

  private QueryEngine engine = null;
  /**
   * Static, so every locate call overwrites it for all instances. resolveAddress uses it as the
   * default client name.
   */
  static String localHost;
  private static final int DEFAULT_PORT = 80;

  /**
   * NFuse specific HTTP browsing session
   *
   * @param engine : Query engine object for HTTP communication with the browser service
   */
  NFuseServerLocator(QueryEngine engine) {
    this.engine = engine;
  }

  /**
   * Locates a connectable NFuse web server.
   *
   * @param browserAddresses the configured addresses where to connect.
   * @param factory the socket factory.
   * @param listener the connection settings.
   * @return a connected server locator ready for communication
   * @throws IOException is thrown if no connection is established.
   */
  static NFuseServerLocator locate(String[] browserAddresses, ProxyContext factory,
                                   ProxyListener listener)
          throws IOException {
    if (browserAddresses == null) {
      throw new IllegalArgumentException("No HTTP browser addresses");
    }

    if (Platform.needsLegacyWorkaround() && !Environment.hasPrivileges()) {
      netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
    }
    // A failure to resolve the local host name aborts locate before any address is tried.
    localHost = java.net.InetAddress.getLocalHost().getHostName();
    QueryEngine engine = null;
    // Stops at the first address whose connect query succeeds. Null entries and entries with host
    // "-----" are skipped.
    for (int i = 0; i < browserAddresses.length && engine == null; i++) {
      String addr = browserAddresses[i];
      if (isValidAddress(addr)) {
        String host = parseHost(addr);
        int addrPort = parsePort(addr);
        engine = connect(localHost, host, addrPort, factory, listener);
      }
    }
    if (engine == null) {
      throw new IOException("No NFuse server found");
    }
    return new NFuseServerLocator(engine);
  }

  /**
   * Queries the browser for server addresses.
   *
   * @throws IOException.
   */
  String[] getServerAddresses()
          throws IOException {
    return sendRequest(QueryRequest.createServerAddressQuery()).getValues();
  }

  /**
   * Queries the browser for neighborhood addresses.
   *
   * @throws IOException.
   */
  String[] getNeighborhoodAddresses()
          throws IOException {
    return sendRequest(QueryRequest.createNeighborhoodQuery()).getValues();
  }

  /**
   * Queries the browser for alternate server name/addresses.
   *
   * @throws IOException.
   */
  String[] getAltServerAddresses()
          throws IOException {
    return sendRequest(QueryRequest.createAltServerAddressQuery()).getValues();
  }

  /**
   * Resolves an application or server name.
   *
   * @param serverName   the alias to resolve.
   * @param serverSearch indicates if the alias is a server name.
   * @param clientName   the name submitted to the browser.
   *                     If null, then the local client name is used.
   * @return null if not found.
   * @throws IOException.
   */
  com.pelvaro.client.browse.BrowseResult resolveAddress(String serverName, boolean serverSearch, String clientName, HttpBrowseContext context)
          throws IOException {
    if (clientName == null) {
      clientName = localHost;
    }

    QueryResult result = sendRequest(QueryRequest.createResolveQuery(serverName, serverSearch, clientName, context));

    // Any error in the response means not found, and the caller receives null.
    if (result.getError() != null) {
      return null;
    }

    // The first value list holds the address. The optional second list holds the port, and a
    // missing port becomes "".
    String[][] addresses = result.getValueLists();
    String address = addresses[0][0];
    String port;
    if (addresses[1] != null) {
      port = addresses[1][0];
    } else {
      port = "";
    }
    return new com.pelvaro.client.browse.BrowseResult(address, port);
  }

  /**
   * Sends a request on this locator's engine and reads the response.
   *
   * @param request the service request. Must not be null.
   * @return the result object.
   * @throws IOException.
   */
  private QueryResult sendRequest(QueryRequest request)
          throws IOException {
    // Unlike sendAndReceive, this sends once and does not resend after a version mismatch.
    engine.send(request);
    return engine.receive();
  }

  /**
   * Sends a request on the given engine and reads the response,
   * resending once after a version mismatch.
   *
   * @param request the service request. Must not be null.
   * @return the result object.
   * @throws IOException.
   */
  private static QueryResult sendAndReceive(QueryEngine engine, QueryRequest request)
          throws IOException {
    QueryResult result = null;

    // Exchange request and response
    engine.send(request);
    result = engine.receive();

    // Handle any version mismatches
    String errorType = result.getError();
    // After a version mismatch the handler is notified and the same request is resent once. The
    // second response is returned whatever its error.
    if ((errorType != null) && errorType.equals("version-mismatch")) {
      VersionMismatchHandler.onVersionMismatch();
      engine.send(request);
      result = engine.receive();
    }

    return result;
  }


  /**
   * Makes a connection to the specified host.
   * The connection remains open for further requests.
   *
   * @return null if no engine.
   */
  private static QueryEngine connect(String clientName, String host, int port, ProxyContext factory,
                                     ProxyListener listener) {
    try {
      QueryEngine engine = new QueryEngine(clientName, host, port, factory, listener);
      // Any error in the connect response counts as failure. The ProtocolException is caught
      // below, so connect returns null and locate moves to the next address.
      String serverName = sendAndReceive(engine, QueryRequest.createConnectQuery()).getError();
      if (serverName != null) {
        throw new ProtocolException("QueryEngine connect: " + serverName);
      }
      return engine;
    } catch (IOException e) {
      return null;
    }
  }

  private static boolean isValidAddress(String addr) {
    if (addr == null) {
      return false;
    }
    // Ignore dummy host names like "-----"
    if (parseHost(addr).equals("-----")) {
      return false;
    }

    return true;
  }

  private static int parsePort(String value) {
    // "host:8080" gives 8080. Both "host" and "host:abc" give 80.
    int port = 80;
    int index = value.indexOf(':');
    if (index != -1) {
      String addrPort = value.substring(index + 1);
      try {
        port = Integer.parseInt(addrPort);
      } catch (NumberFormatException e) {
        // Keep default
      }
    }
    return port;
  }

  private static String parseHost(String value) {
    // Splits at the first colon, so "a:b:c" gives host "a". Its port text "b:c" fails to parse and
    // falls back to 80.
    int index = value.indexOf(':');
    if (index == -1) {
      return value;
    } else {
      return value.substring(0, index);
    }
  }
}
