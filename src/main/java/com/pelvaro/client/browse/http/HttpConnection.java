package com.pelvaro.client.browse.http;

import com.pelvaro.client.io.net.ip.ProxyCallback;
import com.pelvaro.client.io.net.ip.ProxySettings;
import com.pelvaro.client.io.net.ip.SocketConnector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * HTTP connection with chunked response reader.
 * 
 */
class HttpConnection {
    /**
     * Data connection (socket).
     */
    Socket socket;

    /**
     * Target hostname.
     */
    String host;

    /**
     * Target port number.
     */
    int port;

    /**
     * Network configuration for connecting.
     */
    ProxySettings networkConfig;

    /**
     * Input stream for receiving response.
     */
    InputStream input;

    /**
     * Output stream for sending requests.
     */
    OutputStream output;

    private ProxyCallback addressFilter;

    /**
     * Constructor.
     * 
     * @param host target host
     * @param port destination port
     * @param networkConfig network configuration for connecting
     * @param addressFilter address resolution callback
     */
    HttpConnection(String host, int port, ProxySettings networkConfig,
            ProxyCallback addressFilter) {
        this.host = host;
        this.port = port;
        this.networkConfig = networkConfig;
        this.addressFilter = addressFilter;
    }

    /**
     * Connect to the server. Assumes that the host and port have been set.
     * Creates the input and output streams.
     * 
     * @throws IOException connection failure
     */
    void connect() throws IOException {
        // The streams are valid only after this call. Until then, getInputStream and
        // getOutputStream return null.
        socket = SocketConnector.connect(host, port,
                networkConfig, null, addressFilter);
        // Responses are read through a chunked decoder, while requests are written raw to the
        // socket.
        input = new ChunkedHttpInputStream(socket.getInputStream());
        output = socket.getOutputStream();
    }

    /**
     * Close the connection. The result is that further (client) operations on
     * this instance is an error. This method does not throw if the close
     * operation has been previously executed.
     * 
     * @throws IOException
     */
    void close() throws IOException {
        // A null socket means the connection was never opened or is already closed, so a repeated
        // close does nothing.
        if (socket == null)
            return;

        try {
            socket.close();
        } finally {
            // The socket is cleared even if close throws, so a later close does not try again. The
            // streams are left in place.
            socket = null;
        }
    }

    /**
     * Get the input stream.
     * 
     * @return open input stream
     */
    InputStream getInputStream() {
        return input;
    }

    /**
     * Get the output stream.
     * 
     * @return open output stream
     */
    OutputStream getOutputStream() {
        return output;
    }

    /**
     * Return a String for this connection.
     */
    public String toString() {
        return new StringBuffer().append(host).append(":").append(port)
                .toString();
    }

}
