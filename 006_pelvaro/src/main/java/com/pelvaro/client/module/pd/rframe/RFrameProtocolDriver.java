/*
 * Splits an incoming byte stream into frames, each preceded by a two-byte little-endian length,
 * and passes every complete frame payload upstream without its header. A frame or header can
 * arrive split across several receiveData calls, so inFrame, lengthPending, lengthLow, buffer,
 * bufferPos and remaining carry the partial state from one call to the next. writeData adds the
 * same header in front of outgoing data before sending it downstream. When isEnabled() is false,
 * both directions pass the bytes through unchanged.
 */
package com.pelvaro.client.module.pd.rframe;

import com.pelvaro.client.module.pd.ProtocolDriver;
import com.pelvaro.client.module.pd.ProtocolInfo;

public final class RFrameProtocolDriver extends ProtocolDriver {

	private static final String LOG_PREFIX = "RFrameProtDriver>   ";

	private static final ProtocolInfo PROTOCOL_INFO = new ProtocolInfo("Framing", 1, 1,
			"PDRFRAME", 9);

	private static final boolean FLAG_DISABLED = false;

	private static final int FRAME_HEADER_SIZE = 2;

	private static final int DEFAULT_OFFSET = 0;
	
    private byte[] buffer;
    private int bufferPos;
    private int frameLength;
    private int remaining; // bytes still missing from the buffered frame
    private boolean inFrame; // true when expecting rest of frame data
    private boolean lengthPending; // true, if only initial half of header available 
    private int lengthLow; // low byte of header when second half is pending 

	public RFrameProtocolDriver() {
		super(FLAG_DISABLED, PROTOCOL_INFO);
		buffer = new byte[2048];
	}

	public void receiveData(byte data[], int offset, int length) throws Exception {
		if (isEnabled()) {
			if (inFrame) {
				if (lengthPending) {
					// The saved low byte joins this call's first byte to finish the header; for
					// example, low 0x10 and high 0x02 give a frame length of 0x0210, which is 528
					// bytes.
					frameLength = lengthLow | (data[offset] & 0xFF) << 8;
					ensureCapacity(frameLength);
					bufferPos = 0;
					remaining = frameLength;
					++offset;
					--length;
					lengthPending = false;
				}
				// The frame is still incomplete after this chunk, so the bytes are buffered and
				// the method waits for the next call.
				if (remaining > length) {
					System.arraycopy(data, offset, buffer, bufferPos, length);
					bufferPos += length;
					remaining -= length;
					return;
				}
				System.arraycopy(data, offset, buffer, bufferPos, remaining);
				upstream.receiveData(buffer, 0, frameLength);
				offset += remaining;
				length -= remaining;
				inFrame = false;
			}
			while (length != 0) {
				// A whole header is present; a frame that fits inside this chunk goes upstream
				// straight from data, with no copy into buffer.
				if (length >= 2) {
					int frameLen = (data[offset] & 0xFF)
							| (data[offset + 1] & 0xFF) << 8;
					offset += 2;
					length -= 2;
					if (frameLen <= length) {
						upstream.receiveData(data, offset, frameLen);
						offset += frameLen;
						length -= frameLen;
						continue;
					}
					inFrame = true;
					ensureCapacity(frameLen);
					System.arraycopy(data, offset, buffer, 0, length);
					frameLength = frameLen;
					bufferPos = length;
					remaining = frameLen - length;
					break;
				}
				// Only one header byte is left, so it is kept here and combined with the first
				// byte of the next call.
				lengthLow = data[offset] & 0xFF;
				lengthPending = true;
				inFrame = true;
				break;
			}
		} else {
			upstream.receiveData(data, offset, length);
		}
	}

	private void ensureCapacity(int size) {
		// The buffer grows to exactly the size requested and never shrinks, so later smaller
		// frames reuse it.
		if (buffer.length < size) {
			buffer = new byte[size];
		}
	}

	public synchronized void writeData(byte data[], int offset, int length)
			throws Exception {
		if (isEnabled()) {
			// make room for the two byte length header in front of the data
			if (offset < 2) {
				byte[] bytes = new byte[length + 2];
				System.arraycopy(data, offset, bytes, 2, length);
				data = bytes;
				offset = 2;
			}
			// The length is written low byte first, the order receiveData decodes; a length of 300
			// gives bytes 44 and 1, and the header's own two bytes are not counted.
			data[offset - 2] = (byte) length;
			data[offset - 1] = (byte) (length >> 8);
			offset -= 2;
			length += 2;
		}
		downstream.writeData(data, offset, length);
	}
}
