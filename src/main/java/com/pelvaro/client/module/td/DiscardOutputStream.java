/*
 * Output stream that ignores every byte written to it; TransportDriver switches to it after a
 * write error.
 */
package com.pelvaro.client.module.td;

import java.io.OutputStream;

final class DiscardOutputStream extends OutputStream {

	public void write(int b) {
		// discard
	}

	public void write(byte[] buf, int ofs, int len) {
		// discard
	}

}
