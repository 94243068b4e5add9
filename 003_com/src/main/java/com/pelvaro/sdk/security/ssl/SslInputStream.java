/*
 * Wraps an input stream so that each IOException from reading, skipping, closing or resetting is
 * rethrown as the result of SslException.convert, with data and return values passed through
 * unchanged. mark and markSupported declare no IOException and simply delegate.
 */
package com.pelvaro.sdk.security.ssl;

import com.pelvaro.sdk.security.exceptions.SslException;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class is used to convert all IOException to SslException.
 * 
 */

class SslInputStream extends InputStream {
	
	/**
	 * Not null-checked; a null stream fails on the first call with NullPointerException, which is
	 * not converted.
	 */
	InputStream wrappedStream = null;
	
	public SslInputStream(InputStream wrappedStream) {
		super();
		this.wrappedStream = wrappedStream;
	}
	
	public int read() throws IOException {
		try {
			// Returns -1 at end of stream exactly as the wrapped stream does.
			return wrappedStream.read();
		} catch (IOException ioe) {
			throw SslException.convert(ioe);
		}
	}
	
	public int read(byte[] b) throws IOException {
		try {
			// Delegates directly rather than through read(b, 0, b.length), so the wrapped stream's
			// own override runs.
			return wrappedStream.read(b);
		} catch (IOException ioe) {
			throw SslException.convert(ioe);
		}
	}
	
	public int read(byte[] b, int off, int len) throws IOException {
		try {
			return wrappedStream.read(b, off, len);
		} catch (IOException ioe) {
			throw SslException.convert(ioe);
		}
	}
	
	public long skip(long n) throws IOException {
		try {
			return wrappedStream.skip(n);
		} catch (IOException ioe) {
			throw SslException.convert(ioe);
		}
	}
	
	public int available() throws IOException {
		try {
			return wrappedStream.available();
		} catch (IOException ioe) {
			throw SslException.convert(ioe);
		}
	}
	
	public void close() throws IOException {
		try {
			wrappedStream.close();
		} catch (IOException ioe) {
			throw SslException.convert(ioe);
		}
	}
	
	public synchronized void mark(int readLimit) {
		// The mark is kept by the wrapped stream, and reset rewinds that same stream.
		wrappedStream.mark(readLimit);
	}
	
	public synchronized void reset() throws IOException {
		try {
			wrappedStream.reset();
		} catch (IOException ioe) {
			throw SslException.convert(ioe);
		}
	}
	
	public boolean markSupported() {
		return wrappedStream.markSupported();
	}
}
