/*
 * Parses a ping request: a 16-byte header of four 2-byte and two 4-byte fields, followed by an
 * optional payload whose size comes from the header's total length. It serializes the packet back
 * in the same field order.
 */
package com.pelvaro.client.sdkexamples.ping;

import com.pelvaro.client.sdk.Marshall;
import com.pelvaro.client.sdk.VirtualChannelStream;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;

class PingPacket {

	private static final int HEADER_SIZE = 16;

	public PingPacket(VirtualChannelStream stream) throws EOFException {
		channelId = stream.readUInt2();

		sequence = stream.readUInt2();
		totalLength = stream.readUInt2();
		flags = stream.readUInt2();

		pingId = stream.readInt4();
		count = stream.readInt4();

		// For example, totalLength 24 gives an 8-byte payload; a value of 16 or less leaves
		// payload null and reads nothing more.
		if (totalLength > HEADER_SIZE) {
			int payloadLength = totalLength - HEADER_SIZE;
			payload = new byte[payloadLength];
			stream.readBytes(payload, 0, payloadLength);
		}
	}
	
	public byte[] toBytes() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		Marshall.writeInt2(stream, channelId);
		Marshall.writeInt2(stream, sequence);
		Marshall.writeInt2(stream, totalLength);
		Marshall.writeInt2(stream, flags);
		
		Marshall.writeInt4(stream, pingId);
		Marshall.writeInt4(stream, count);
		// Payload is null when none was read, so a header-only request produces a 16-byte reply.
		if (payload != null)
			stream.write(payload, 0, payload.length);

		return stream.toByteArray();
	}
	
	public void setCount(int val) {
		this.count = val;
	}
	
	public String toString() {
		// Shows only the sequence number.
		return "PingPacket(" + sequence + ")";
	}

	private int channelId;
	private int sequence;

	private int totalLength;
	private int flags;

	private int pingId;
	private int count;

	private byte[] payload;
}
