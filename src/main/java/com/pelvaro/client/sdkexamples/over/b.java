/*
 * Over virtual channel that reads one header per command and writes a reply only when the packet
 * calls for one. It reads no profile settings.
 */
package com.pelvaro.client.sdkexamples.over;

import com.pelvaro.client.sdk.ICAProfile;
import com.pelvaro.client.sdk.Marshall;
import com.pelvaro.client.sdk.VirtualChannel;
import com.pelvaro.client.sdk.VirtualChannelParameters;
import com.pelvaro.client.sdk.VirtualChannelStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

// The class name is looked up by CanLoad.
public final class b extends VirtualChannel {
	private static final int MIN_VERSION = 1;
	private static final int CMD_REPLY = 2;
	private static final int CMD_ACK = 3;
	private static final int MAX_VERSION = 1;
	private static final int FLAG_ONE = 1;
	
	private int bufferSize = 1024;
	
	private static final VirtualChannelParameters CHANNEL_PARAMS = new VirtualChannelParameters("Over", MIN_VERSION,
			MAX_VERSION, "CTXOVER");

	public b() {
		super(CHANNEL_PARAMS);
	}

	@Override
	public final void processCommand(VirtualChannelStream stream) throws IOException {
		OverPacket request = new OverPacket(this, stream);	
		
		// Requests that do not qualify are read and dropped; the 6-byte reply from OverPacket is
		// the only output this channel writes.
		if(request.shouldReply()){
			byte[] reply = request.buildReply();
			stream.writeBytes(reply, 0, reply.length);
		}
	}

	@Override
	public void driverInfo(ByteArrayOutputStream out) {
		// Advertises the buffer size of 1024 as a 2-byte value.
		Marshall.writeInt2(out, bufferSize);		
	}



	@Override
	public final void driverInitialize(ICAProfile profile) {
	}

}
