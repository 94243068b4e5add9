/*
 * Reads a fixed header of four 2-byte fields and one 4-byte field, decides from the type and
 * counter whether a reply is due, and builds a 6-byte reply.
 */
package com.pelvaro.client.sdkexamples.over;

import com.pelvaro.client.sdk.Marshall;
import com.pelvaro.client.sdk.VirtualChannelStream;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;

class OverPacket {
	
	public OverPacket(b ch, VirtualChannelStream stream) throws EOFException {
		this.channel = ch;

		sessionId = stream.readUInt2();
		type = stream.readUInt2();
		channelId = stream.readUInt2();
		
		counter = stream.readUInt2();
		sequence = stream.readInt4();		
	}

	// replies to every tenth packet that is not itself a reply
	boolean shouldReply(){
		// For example, counter 20 with type 1 replies, while counter 25 or type 2 does not;
		// counter 0 also qualifies.
		if (type != 2 && counter % 10 == 0){
			return true;
		}
		return false;
	}

	byte[] buildReply(){
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		Marshall.writeInt2(stream, 3);
		Marshall.writeInt2(stream, channelId);
		// The third field is the received counter plus 7, so 20 becomes 27.
		Marshall.writeInt2(stream, counter + 7);
		return stream.toByteArray();
	}

	private final b channel;
	private int sessionId;
	private int type;
	private int channelId;
	private int counter;
	private int sequence;
}
