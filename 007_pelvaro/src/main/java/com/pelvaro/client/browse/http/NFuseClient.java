/*
 * Finds a working NFuse server from a list of host[:port] addresses and then sends it requests
 * through a single QueryEngine. connect walks the list in order. For each usable address it builds
 * a QueryEngine and checks it with a protocol-info request, stopping at the first that answers
 * without error. The resulting client sends app, server, farm and address requests and turns the
 * replies into arrays or a BrowserAddress. The local host name is stored in a static field on
 * connect and used as the default client name in address requests.
 */
package com.pelvaro.client.browse.http;

import com.pelvaro.client.PrivilegeState;
import com.pelvaro.client.SessionProfile;
import com.pelvaro.client.browse.BrowserAddress;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ProtocolException;

/**
 * NFuse client.
 *
 */
class NFuseClient {

    private QueryEngine queryEngine;

    // The name of the local host used by this connection
    static String localHostName;

    private static final int DEFAULT_PORT = 80;

    NFuseClient(QueryEngine queryEngine) {
        this.queryEngine = queryEngine;
    }

    static NFuseClient connect(String addresses[], SessionProfile context) throws IOException {

        if (addresses == null) {
            throw new IllegalArgumentException("No HTTP browser addresses");
        }

        if (!PrivilegeState.isConnectDenied()) {
            netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
        }
        
        // remember the host's name
        localHostName = InetAddress.getLocalHost().getHostName();
        QueryEngine queryEngine = null;

        // The loop ends at the first address that yields a QueryEngine; failing addresses return
        // null from connectQueryEngine and are passed over.
        for (int i = 0; i < addresses.length && queryEngine == null; i++) {
            String address = addresses[i];
            if (isValidAddress(address)) {

                String hostName = parseHost(address);
                int port = parsePort(address);
                queryEngine = connectQueryEngine(localHostName,hostName,port,context);

            }
        }

        // Null here means the list was empty or every address was skipped or failed.
        if (queryEngine == null) {
            throw new IOException("No NFuse server found");
        }

        return new NFuseClient(queryEngine);
    }

    String[] getAppData() throws IOException, BrowserException {
        return sendRequest(NFuseRequest.getAppDataRequest()).getValues();
    }

    String[] getServerData() throws IOException, BrowserException {
        return sendRequest(NFuseRequest.getServerDataRequest()).getValues();
    }

    String[] getFarmData() throws IOException, BrowserException {
        return sendRequest(NFuseRequest.getServerFarmDataRequest()).getValues();
    }

    BrowserAddress getAddress(String name) throws IOException, BrowserException {
        return getAddress(name, false);
    }

    BrowserAddress getAddress(String name, boolean useAlternate) throws IOException, BrowserException {
        return getAddress(name, localHostName, useAlternate);
    }

    BrowserAddress getAddress(String name, String hostName, boolean useAlternate) throws IOException, BrowserException {

        NFuseResponse response = sendRequest(NFuseRequest.addressRequest(name, hostName, useAlternate));

        // Any ErrorId in the reply makes the lookup return null rather than throwing.
        if (response.getError() != null) {
            return null;
        }

        String address, altAddress = "";

        String[][] values = response.getValueMatrix();

        // values[0] holds the primary address and values[1] the alternate, each taking its first
        // value found; with no alternate, altAddress stays empty and BrowserAddress gives it port
        // 0.
        address = values[0][0];
        if (values[1] != null) {
            altAddress = values[1][0];
        }

        return new BrowserAddress(address, altAddress);
    }

    /**
     * Unlike the static overload, this one does not retry on version-mismatch; the caller sees
     * that error through getError.
     */
    private NFuseResponse sendRequest(NFuseRequest request) throws IOException {

        queryEngine.send(request);
        return queryEngine.receive();
    }

    // If we had connected to the server, we create a QueryEngine object, then try this...
    private static NFuseResponse sendRequest(QueryEngine queryEngine, NFuseRequest request) throws IOException {

        NFuseResponse response = null;

        queryEngine.send(request);
        response = queryEngine.receive();

        String error = response.getError();
        if (error != null) {
            // On "version-mismatch" the message version is changed via NFuseMessage.changeVersion
            // and the same request is sent once more; an error on the second try is returned as
            // is.
            if (error.equals("version-mismatch")) {
                // On a version mismatch, change the protocol version
                NFuseMessage.changeVersion();
                // try it again.
                queryEngine.send(request);
                response = queryEngine.receive();
            }
        }

        return response;
    }

    // Create a QueryEngine object
    private static QueryEngine connectQueryEngine(String clientHost, String serverHost, int serverPort, SessionProfile contet) {

        QueryEngine q = null;

        try {

            q = new QueryEngine(clientHost, serverHost, serverPort, contet);

            // Send the protocol request and ensure the server understands it
            String error = sendRequest(q, NFuseRequest.getProtocolInfoRequest()).getError();
            if (error != null) {
                throw new ProtocolException("QueryEngine connect: " + error);
            }

        } catch (IOException ioe) {
            // ProtocolException is an IOException, so an error reply and a socket failure both
            // yield null, and connect moves on to the next address.
            q = null;
        }

        return q;
    }

    private static boolean isValidAddress(String address) {
        if (address == null) {
            return false;
        }

        // An address whose host part is exactly "-----" is skipped.
        if (parseHost(address).equals("-----")) {
            return false;
        }
        return true;
    }


    private static int parsePort(String address) {

        int port = DEFAULT_PORT;

        // Is the port explicitly specified.
        int i = address.indexOf(':');
        if (i != -1) {
            String value = address.substring(i + 1);
            try {
                port = Integer.parseInt(value);
            } catch (NumberFormatException ne) {
            }
        }

        return port;
    }


    private static String parseHost(String address) {

        String host = address;
        // Returns the text before the first colon, so "web1:8080" gives "web1"; an address with no
        // colon is returned whole.
        int i = address.indexOf(':');
        if (i != -1) {
            host = address.substring(0, i);
        }
        return host;
    }

}
