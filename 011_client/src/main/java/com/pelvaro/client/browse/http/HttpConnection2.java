package com.pelvaro.client.browse.http;

import com.pelvaro.client.io.net.ip.NetAddress;
import com.pelvaro.client.io.net.ip.SocketConnector;
import com.pelvaro.client.io.net.ip.SocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A socket connection to an HTTP host and port. The input stream is wrapped
 * in an HttpResponseStream.
 */
class HttpConnection2 {
	String host;

	int port;

	NetAddress address;

	Socket socket;

	InputStream inputStream;

	OutputStream outputStream;

	private SocketFactory socketFactory;

	HttpConnection2(String host, int port, NetAddress address, SocketFactory socketFactory) {
		this.host = host;
		this.port = port;
		this.address = address;
		this.socketFactory = socketFactory;
	}

	/**
	 * Block while connecting to the host and port.
	 * 
	 * @throws IOException
	 */
	void connect() throws IOException {
		socket = SocketConnector.connect(host, port, address, null, socketFactory);
		// Reads go through the HTTP response wrapper, while writes go straight to the socket.
		inputStream = new HttpResponseStream(socket.getInputStream());
		outputStream = socket.getOutputStream();
	}

	/**
	 * Disconnect and cleanup.
	 * 
	 * @throws IOException
	 */
	void close() throws IOException {
		if (socket != null) {
			try {
				socket.close();
			} finally {
				// Cleared in finally so a second close does nothing, even if the first close
				// threw. The stream fields keep their values.
				socket = null;
			}
		}
	}

	/**
	 * @return input stream to use. May not call until connected.
	 */
	InputStream getInputStream() {
		// Returns null before connect has run.
		return inputStream;
	};

	/**
	 * @return output stream to use. May not call until connected.
	 */
	OutputStream getOutputStream() {
		return outputStream;
	}

	@Override
	public String toString() {
		// Host "h" and port 80 give "h:80".
		return new StringBuffer().append(host).append(":").append(port).toString();
	}

}
