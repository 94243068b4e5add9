/*
 * Frames outgoing chunks with a 2-byte little-endian length header and splits incoming bytes back
 * into frames at those headers. writeChunk prefixes each chunk and passes it to callback, while
 * onData forwards each complete frame downstream. A frame or a lone header byte that is split
 * across calls is kept in the volatile fields until later calls complete it. When the driver is
 * not enabled, both directions pass data through unchanged.
 */
package com.pelvaro.client.module.pd.rframe;

import com.pelvaro.client.module.protocoldriver.DriverDescriptor;
import com.pelvaro.client.module.protocoldriver.ProtocolDriver;

public final class RFrameProtocolDriver extends ProtocolDriver {
    private static final String LOG_PREFIX = "RFrameProtDriver>   ";

	private static final DriverDescriptor FRAMING_PROTOCOL = 
        new DriverDescriptor("Framing", 1, 1, "PDRFRAME", 
        9);


    private static final boolean USE_LEGACY_FRAMING = false;

	private static final int HEADER_SIZE = 2;
	private static final int DEFAULT_FLAGS = 0;
    
    /**
     * Reassembly buffer for frames split across calls; it grows to the largest such frame and is
     * reused, so a frame handed downstream from it is overwritten by the next split frame.
     */
    private volatile byte[] buffer = new byte[2048];
    /**
     * Bytes of the pending frame already copied into buffer.
     */
    private volatile int bufferLength;
    private volatile int frameLength;
    /**
     * Bytes still missing before the pending frame can be delivered.
     */
    private volatile int remaining;
    /**
     * True while a split frame or a split header is waiting for more input.
     */
    private volatile boolean inFrame;
    /**
     * Set when only the low header byte has arrived; that byte is kept in headerLow.
     */
    private volatile boolean headerPending;
    private volatile int headerLow;
    
	public RFrameProtocolDriver() {
		super(false, FRAMING_PROTOCOL);
    }

	public void onData(byte[] data, int offset, int length) throws Exception {
		if (!isEnabled()) {
            downstream.onData(data, offset, length);
            return;
        }
		
		// A frame started in an earlier call is finished before any new header is parsed.
		if (inFrame) {
			if (headerPending) {
				// The high byte of a split length header comes first.
				frameLength = headerLow | ((data[offset] & 255) << 8);
				bufferLength = 0;
				if (buffer.length < frameLength) {
					buffer = new byte[frameLength];
				}
				remaining = frameLength;
				offset++;
				length--;
				headerPending = false;
			}

			// Still short of a whole frame, so all of this input is buffered and the method waits
			// for the next call.
			if (remaining > length) {
				System.arraycopy(data, offset, buffer, bufferLength, length);
				bufferLength += length;
				remaining -= length;
                return;
			} else {
				System.arraycopy(data, offset, buffer, bufferLength, remaining);
				downstream.onData(buffer, 0, frameLength);
				offset += remaining;
				length -= remaining;
				inFrame = false;
			}
		}

		// For input 03 00 61 62 63 01, the header gives length 3, those three bytes go downstream,
		// and the lone 01 is kept as headerLow for the next call.
		while (length != 0) {
            if (length < HEADER_SIZE) {
				// Only the low byte of the next length header has arrived.
				headerLow = (data[offset] & 255);
				headerPending = true;
				inFrame = true;
				return;
            }
			
            int chunkLength;
			chunkLength = (data[offset] & 255) |
				         ((data[offset+1] & 255) << 8);
			length -= HEADER_SIZE;
			offset += HEADER_SIZE;

			if (chunkLength <= length) {
				// A frame that is wholly present is forwarded straight from the caller's array
				// without copying.
				downstream.onData(data, offset, chunkLength);
				offset += chunkLength;
				length -= chunkLength;
			} else {
				inFrame = true;
				if (buffer.length < chunkLength) {
					buffer = new byte[chunkLength];
				}
				System.arraycopy(data, offset, buffer, 0, length);
				frameLength = chunkLength;
				bufferLength = length;
				remaining = chunkLength - length;
                return;
            }
		}
	}

	public synchronized void writeChunk(byte[] data, int offset, int length) throws Exception {
        if (isEnabled()) {
            // With offset below 2 there is no room for the header, so the data is copied into a
            // new array; otherwise the header overwrites the caller's two bytes just before
            // offset.
            if (offset < HEADER_SIZE) {
                byte[] tmp = new byte[length+HEADER_SIZE];                
                System.arraycopy(data, offset, tmp, HEADER_SIZE, length);
                data = tmp;
                offset = HEADER_SIZE;
            }
            
            // Prefix the chunk with its length, low byte first.
            data[offset-2] = (byte) length;
            data[offset-1] = (byte) (length >> 8);
            offset -= HEADER_SIZE;
            length += HEADER_SIZE;
        }
		callback.writeChunk(data, offset, length);
	}
}
