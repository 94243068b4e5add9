/*
 * Holds the host, port and session profile for one TCP link, opens it through TcpSocket on
 * connect, and exposes its streams.
 */
package com.pelvaro.client.browse.http;

import com.pelvaro.client.SessionProfile;
import com.pelvaro.client.module.transport.tcp.TcpSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Connection represents a TCP connection, drawing a clear line around all
 * of the input/output streams.
 *
 */
class Connection {

    String host;
    int port;
    SessionProfile context;
    Socket socket;

    InputStream input;
    OutputStream output;

    Connection(String host, int port, SessionProfile context) {
        this.host = host;
        this.port = port;
        this.context = context;
    }

    void connect() throws IOException {

        socket = new TcpSocket(host, port, context);
        // Input is wrapped so callers read a de-chunked response body; getInputStream and
        // getOutputStream return null until connect succeeds.
        input = new ChunkedInputStream(socket.getInputStream());
        output = socket.getOutputStream();
    }

    void disconnect() throws IOException {

        if (socket != null) {
            try {
                socket.close();
            } finally {
                // The socket reference is cleared even if close throws, so a second disconnect
                // does nothing; input and output keep their old references.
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

    public String toString() {
        return host + ":" + port;
    }
}
