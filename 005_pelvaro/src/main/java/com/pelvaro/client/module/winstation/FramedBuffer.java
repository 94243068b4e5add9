package com.pelvaro.client.module.winstation;

public final class FramedBuffer extends VirtualChannel {

	public FramedBuffer(int channelId, WinStation ds, int capacity) {
		super(channelId, ds, capacity);
	}

	/**
	 * Prefixes the data with its framed length (including the 2-byte header, little endian).
	 */
	public synchronized void consumeData(byte[] src, int off, int len) {
		// The header counts itself: 10 data bytes give 12, sent as 0x0C 0x00.
		len += 2;
		byte[] dst = new byte[len];
		dst[0] = (byte)(len & 0xff);
		dst[1] = (byte)((len & 0xff00) >>> 8);
		System.arraycopy(src, off, dst, 2, len - 2);
		super.consumeData(dst, 0, len);
	}
	
}
