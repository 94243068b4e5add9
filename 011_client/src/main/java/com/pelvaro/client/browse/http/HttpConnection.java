/*
 * Sends address requests to an NFuse server as HTTP POSTs and hands the XML reply to the NFuse
 * parser. Each send opens the transport and builds a fresh reader and writer, and each receive
 * parses the reply and then closes the transport, so every receive must follow its own send. If
 * creating the streams or encoding the body fails, the encoding name switches between "UTF-8" and
 * "UTF8", and that choice stays for later calls.
 */
package com.pelvaro.client.browse.http;

import com.pelvaro.client.io.net.ip.NetworkLink;
import com.pelvaro.client.io.net.ip.NetworkMonitor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * A connection to an NFuse HTTP server.
 * 
 */
class HttpConnection {
	HttpTransport transport;

    BufferedReader reader;

	BufferedWriter writer;

	String host;

	/** Encoding of strings sent via reader/writer (default is UTF-8) */
	private String encoding;

	private static final String REQUEST_URI = "/scripts/wpnbr.dll";

	/**
	 * @param host
	 *            server name
	 * @param port
	 *            port on which the server listens
	 */
	HttpConnection(String host, int port, NetworkLink link, NetworkMonitor monitor) {
		this.host = host;
		transport = new HttpTransport(host, port, link, monitor);
		encoding = "UTF-8";
	}

	void send(AddressRequest request) throws IOException {
		// This runs on every send because a successful receive closes the transport and sets the
		// reader and writer to null.
		open();

		String body = request.toString();
		String head = buildHeaders(body);
		String message = head + body;

		writer.write(message);
		writer.flush();
	}

	AddressResponse receive() throws IOException {
		AddressResponse response = NFuseMessage.parseResponse(reader);
		// The transport is closed only after parsing returns; if parseResponse throws, this line
		// is skipped.
		closeStreams();
		if (response != null)
			return response;
		else
			throw new IOException("Failed to receive XML response");
	}

	private void open() throws IOException {
		try {
			transport.open();
			connectWithFallback();
		} catch (IOException e) {
			try {
				// A failure while closing is ignored here so that the first open or stream error
				// is the one rethrown.
				closeStreams();
			} catch (IOException e2) {
			}
			throw e;
		}
	}

	/**
	 * Try switching the encoding for going forward.
	 */
	private void switchEncoding() {
		// Any encoding name other than these two spellings is left unchanged.
		if (encoding.equals("UTF8")) {
			encoding = "UTF-8";
		} else if (encoding.equals("UTF-8")) {
			encoding = "UTF8";
		}
	}
	
	/**
	 * Both branches switch the encoding, so any exception flips it exactly once.
	 */
	private void handleEncodingError(Exception e) {
		if (e instanceof UnsupportedEncodingException) {
			// switch encoding for this and going forward
			switchEncoding();
		} else {
			switchEncoding();
		}
	}

	private void connectWithFallback() throws UnsupportedEncodingException {
		try {
			// try with the default encoding
			initStreams();
		} catch (Exception e) {
			// fallback to using alternative encoding
			handleEncodingError(e);
			// This is the only retry: if the switched encoding also fails, the exception
			// propagates to open.
			initStreams();
		}
	}

	private void initStreams() throws UnsupportedEncodingException {
		reader = new BufferedReader(new InputStreamReader(
				transport.getInputStream(), encoding));
		writer = new BufferedWriter(new OutputStreamWriter(
				transport.getOutputStream(), encoding));
	}
	private void closeStreams() throws IOException {
		try {
			transport.close();
		} finally {
			reader = null;
			writer = null;
		}
	}

	/**
	 * Build headers to precede the given http body.
	 */
	private String buildHeaders(String xml) throws IOException {
		final String CRLF = "\r\n";
		String request = "POST " + REQUEST_URI + " HTTP/1.1" + CRLF;
		String content_type = "Content-Type: text/xml" + CRLF;
		String host = "Host: " + this.host + CRLF;
		String content_length = null;
		try {
			// Content-Length counts encoded bytes, not characters. For example, a 10-character
			// body containing one "é" is 11 bytes in UTF-8.
			byte[] xmlBytes = xml.getBytes(encoding);
			content_length = "Content-Length: " + xmlBytes.length + CRLF;
		} catch (Exception e) {
			handleEncodingError(e);
			// This retry uses the switched encoding, and later stream creation keeps using it.
			content_length = "Content-Length: " + xml.getBytes(encoding).length + CRLF;
		}
		String connection = "Connection: Keep-Alive" + CRLF;
		StringBuffer headers = new StringBuffer();
		headers.append(request);
		headers.append(content_type);
		headers.append(host);
		headers.append(content_length);
		headers.append(connection);
		// The empty line marks the end of the headers, and the XML body follows it directly.
		headers.append(CRLF);
		return headers.toString();
	}
}
