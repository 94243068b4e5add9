/*
 * Ping virtual channel that logs each request to standard output and sends it back with its count
 * field set to 1. The PingCount profile value is read in driverInitialize and reported to the host
 * together with the buffer size, so if driverInfo runs first, pingCount is still 0.
 */
package com.pelvaro.client.sdkexamples.ping;

import com.pelvaro.client.sdk.ICAProfile;
import com.pelvaro.client.sdk.Marshall;
import com.pelvaro.client.sdk.VirtualChannel;
import com.pelvaro.client.sdk.VirtualChannelParameters;
import com.pelvaro.client.sdk.VirtualChannelStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class PingChannel extends VirtualChannel {
	private static final String CHANNEL_NAME = "Ping";
	
	private static final String COUNT_PROPERTY = "PingCount";

	private static final int DEFAULT_COUNT = 3;
	private static final int MIN_VERSION = 1;
	private static final int VERSION_TWO = 2;
	private static final int MAX_VERSION = 1;
	private static final int FLAG_ONE = 1;

	private int bufferSize = 1024;

	private int pingCount;

	private static final VirtualChannelParameters CHANNEL_PARAMS = new VirtualChannelParameters(
			CHANNEL_NAME, MIN_VERSION, MAX_VERSION, "CTXPING");

	public PingChannel() {
		super(CHANNEL_PARAMS);
	}

	@Override
	public final void processCommand(VirtualChannelStream stream)
			throws IOException {
		PingPacket packet = new PingPacket(stream);
		
		System.out.println("Recieved packet: " + packet);
		
		// Only count changes; every other field and any payload are written back as received, so
		// the reply has the same length as the request.
		packet.setCount(1);
		byte[] reply = packet.toBytes();
		stream.writeBytes(reply, 0, reply.length);
	}

	@Override
	public void driverInfo(ByteArrayOutputStream out) {
		Marshall.writeInt2(out, bufferSize);
		// The second 2-byte field, after the buffer size, carries the ping count read from the
		// profile.
		Marshall.writeInt2(out, pingCount);
	}

	@Override
	public final void driverInitialize(ICAProfile profile) {
		// Reads PingCount from the global section under this channel's name.
		pingCount = profile.getIntProperty(
				"global",CHANNEL_NAME, COUNT_PROPERTY, 10, DEFAULT_COUNT);
	}

}
