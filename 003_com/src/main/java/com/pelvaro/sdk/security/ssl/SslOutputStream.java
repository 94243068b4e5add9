/*
 * Wraps an output stream so that each IOException from write, flush or close is rethrown as the
 * result of SslException.convert, with the bytes passed through unchanged.
 */
package com.pelvaro.sdk.security.ssl;

import com.pelvaro.sdk.security.exceptions.SslException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class is used to convert all IOException to SslException.
 * 
 */

class SslOutputStream extends OutputStream {
	
	OutputStream wrappedStream = null;
	
	public SslOutputStream(OutputStream wrappedStream) {
		super();
		this.wrappedStream = wrappedStream;
	}
	
	public void write(int b) throws IOException {
		try {
			wrappedStream.write(b);
		} catch (IOException ioe) {
			throw SslException.convert(ioe);
		}
	}
	
	public void write(byte[] b) throws IOException {
		try {
			// The array forms are forwarded as they are, so the wrapped stream's own bulk writes
			// run instead of OutputStream's default of one byte at a time.
			wrappedStream.write(b);
		} catch (IOException ioe) {
			throw SslException.convert(ioe);
		}
	}
	
	public void write(byte[] b, int off, int len) throws IOException {
		try {
			wrappedStream.write(b, off, len);
		} catch (IOException ioe) {
			throw SslException.convert(ioe);
		}
	}
	
	public void flush() throws IOException {
		try {
			wrappedStream.flush();
		} catch (IOException ioe) {
			throw SslException.convert(ioe);
		}
	}
	
	public void close() throws IOException {
		try {
			// No closed flag is kept here, so every close call reaches the wrapped stream.
			wrappedStream.close();
		} catch (IOException ioe) {
			throw SslException.convert(ioe);
		}
	}

}
