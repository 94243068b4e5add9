package com.pelvaro.client.browse.http;

import com.pelvaro.client.browse.AllBrowsersFailedException;
import com.pelvaro.client.browse.HostPortPair;
import com.pelvaro.client.io.net.ip.ProxyCallback;
import com.pelvaro.client.io.net.ip.ProxySettings;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Session with an XML browser reached over HTTP.
 * 
 */
class HttpBrowserSession {
    /**
     * HTTP connection for sending requests.
     */
    private final HttpTransport connection;

    /**
     * Local host name, for use in browse requests.
     */
    private static String localHostName;

    /**
     * Default port if it's not specified.
     */
    private static final int DEFAULT_PORT = 80;

    /**
     * Create a session by supplying a connection for use in communicating with
     * the server.
     * 
     * @param connection an open HTTP connection
     */
    HttpBrowserSession(HttpTransport connection) {
        this.connection = connection;
    }

    /**
     * Open a "browse session" with the server. This involves retrieving some
     * protocol attributes from the server and making sure we agree on the
     * channel name to use.
     * 
     * @param addresses list of addresses of servers to try. Order is significant.
     * @param networkConfig network configuration for connecting
     * @param cb address resolution callback
     * @return a handle for communicating with the server
     * @throws IOException if there was a problem establishing the connection
     */
    static HttpBrowserSession connect(String addresses[],
            ProxySettings networkConfig, ProxyCallback cb) throws IOException {

        // A null array is rejected outright, but null entries inside it are skipped by
        // isValidAddress.
        if (addresses == null)
            throw new IllegalArgumentException("No HTTP browser addresses");

        // get the client host name for the session
        localHostName = InetAddress.getLocalHost().getHostName();

        HttpTransport transport = null;
        Throwable[] exceptions = null;

        // Addresses are tried strictly in order and the loop stops at the first transport that
        // opens and answers the protocol info request.
        for (int i = 0; i < addresses.length && transport == null; i++) {
            String ipAddress = addresses[i];

            if (!isValidAddress(ipAddress)) {
                continue;
            }

            String host = parseHost(ipAddress);
            int port = parsePort(ipAddress);

            try {
                // openConnection either returns a tested transport or throws, so a failing address
                // records its exception and the loop moves on to the next one.
                transport = openConnection(host, port, networkConfig, cb);
                if (transport == null)
                    continue;

                // if we got here, we've got a good connection that we can
                // use for communication with the server
                return new HttpBrowserSession(transport);
            } catch (IOException ioe) {
                // The array is sized to the address list so each exception keeps the index of the
                // address that produced it; skipped addresses leave null slots.
                if (exceptions == null)
                    exceptions = new Throwable[addresses.length];
                exceptions[i] = ioe;
            }
        }
        // An exception is thrown only if some address actually failed with IOException. If every
        // address was skipped as invalid, null is returned instead.
        if (exceptions != null)
            throw new AllBrowsersFailedException(addresses, exceptions);
        else
            return null;
    }

    /**
     * Queries the HTTP browser system for the host/port combination that the
     * client should make a connection with.
     * <p>
     * The server either keeps or loses its connection to the client, based on
     * the value of <code>reliable</code>.
     * 
     * @param applicationName name of the application to browse for
     * @param reliable A boolean indicating to the server (and ultimately the
     * client) whether a response is expected to come over this connection.
     * @param clientName name for client or null to use client machine name
     * @param target target information for the connection
     * @return A HostPortPair telling to now connect to. null is returned if no
     * connection can be made.
     * @throws IOException if the request failed or the server reported an error
     */
    HostPortPair query(String applicationName, boolean reliable,
            String clientName, BrowseTarget target) throws IOException {
        // apply default client name if one was not provided
        if (clientName == null)
            clientName = localHostName;

        // Check for a non-null connection
        if (connection == null)
            return null;

        // send request to server
        RequestMessage request = RequestMessage.create(applicationName,
                reliable, clientName, target);
        ResponseMessage response = sendAndReceive(request);

        // "throw" any error in the response
        response.throwIfError();

        // Each row holds the values of one response element, and the first column is taken as the
        // host. The first row must exist, and a missing second row gives an empty second choice.
        String[][] workerTokens = response.getAllValues();

        String firstChoice = workerTokens[0][0];
        String secondChoice = workerTokens[1] != null
                ? workerTokens[1][0]
                : "";
        return new HostPortPair(firstChoice, secondChoice);
    }

    /**
     * Send a request and wait for a response.
     * 
     * @param request message to send
     * @return the server's response
     */
    private ResponseMessage sendAndReceive(RequestMessage request)
            throws IOException {
        connection.send(request);
        return connection.receive();
    }

    /**
     * Perform a transaction with an XML browser. Toggles the header version
     * and retries once if the server reports a version mismatch.
     * 
     * @param transport connection to use
     * @param request message to send
     * @return the server's response
     */
    private static ResponseMessage transact(HttpTransport transport,
            RequestMessage request) throws IOException {
        ResponseMessage response = null;

        transport.send(request);

        response = transport.receive();
        String errorId = response.getErrorId();
        // The header version is toggled globally in NFuseMessage, so after one mismatch every
        // later message uses the other version. The retry happens only once, and a second mismatch
        // response is returned to the caller as it is.
        if (errorId != null && errorId.equals("version-mismatch")) {
            // toggle version and retry once
            NFuseMessage.toggleHeaderVersion();
            transport.send(request);
            response = transport.receive();
        }

        return response;
    }

    /**
     * Open a connection and test it with a protocol info request.
     * 
     * @param host hostname to connect to
     * @param port port number to connect to
     * @param networkConfig network configuration for connecting
     * @param cb address resolution callback
     * @return the tested transport
     * @throws IOException if the exchange failed or the server reported an error
     */
    private static HttpTransport openConnection(String host, int port,
            ProxySettings networkConfig, ProxyCallback cb) throws IOException {
        HttpTransport transport = new HttpTransport(host, port, networkConfig,
                cb);

        // use the connection
        ResponseMessage response = transact(transport, RequestMessage
                .getProtocolInfoRequest());
        // Any server-reported error becomes an exception here, so connect treats it like a network
        // failure and tries the next address.
        response.throwIfError();

        return transport;
    }

    /**
     * Return whether an address is valid.
     * 
     * @param address address in string form
     * @return true if it looks like a valid address
     */
    private static boolean isValidAddress(String address) {
        if (address == null)
            return false;

        // The host part is compared against a fixed dash placeholder, and an address with that
        // host is skipped without any connection attempt.
        String host = parseHost(address);
        if (host.equals("-----"))
            return false;
        else
            return true;
    }

    /*
     * Convert the port portion of a host:port pair to an int. If
     * it isn't a valid number or it isn't present, assume the default.
     * Assume the string is in valid form (i.e.: no space around the ":").
     */
    private static int parsePort(String ipAddress) {

        int port = DEFAULT_PORT;
        // The first colon splits host from port. For example, "srv:8080" gives port 8080, while
        // "srv" or "srv:abc" gives 80.
        int colonPos = ipAddress.indexOf(':');
        String portout = null;

        if (colonPos != -1) {
            portout = ipAddress.substring(colonPos + 1);
            try {
                port = Integer.parseInt(portout);
            } catch (NumberFormatException e) {
                // use default when we find unparseable port
            }
        }

        return port;
    }

    /*
     * Just grab host portion of a hostname:port pair. Assume the string is in
     * valid form
     * (i.e.: no space around the ":").
     */
    private static String parseHost(String ipAddress) {

        // Everything before the first colon is the host, so "srv:8080" gives "srv". A string with
        // no colon is returned whole.
        int colonPos = ipAddress.indexOf(':');
        if (colonPos == -1)
            return ipAddress;
        else {
            return ipAddress.substring(0, colonPos);
        }
    }

}
