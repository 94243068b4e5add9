/*
 * Runs the client side of a control channel: each incoming frame is a length, a type byte, an
 * ignored byte and a payload, and process() routes it by type. Type 0 and type 2 frames carry a
 * list of commands. Type 0 is answered with one reply entry per handled command and marks the
 * channel ready, and a later type 2 frame can then launch the profile's initial program through
 * resolve(). resolve() sends a named request and pushes the caller's handler on pendingHandlers,
 * and each type 4 frame pops the newest handler to report its result. Type 9 frames ask the
 * session to load a program name and are answered with a status.
 */
package com.pelvaro.client.module.vd.cvc;

import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.icaprofile.IcaProfileHelper;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.module.vd.ProxyLookup;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverInfo;
import com.pelvaro.client.session.SessionStateHandler;
import com.pelvaro.client.util.PacketWriter;
import com.pelvaro.client.util.PatchableByteArrayOutputStream;
import com.pelvaro.client.util.UnicodeStrings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.Stack;

public final class CTLVirtualDriver extends VirtualDriver
    implements ProxyLookup, SessionStateHandler, ConfigurableItem {
	private static final VirtualDriverInfo CHANNEL_INFO = new VirtualDriverInfo(
	    "Control", 1, 2, "CTXCTL ",
	    2048, 1, 0);

	private static final byte CMD_TYPE_8 = 0x8;

	private static final byte CMD_TYPE_10 = 0xA;

	private static final byte CMD_TYPE_9 = 0x9;

	private static final byte CMD_TYPE_4 = 0x4;

	private static final byte CMD_TYPE_3 = 0x3;

	private static final byte CMD_TYPE_2 = 0x2;

	private static final byte CMD_TYPE_1 = 0x1;

	private static final byte CMD_TYPE_0 = 0x0;

	private static final byte SUB_TYPE_3 = 0x3;

	private static final byte SUB_TYPE_2_ALT = 0x2;

	private static final byte SUB_TYPE_1_ALT = 0x1;

	private static final byte SUB_TYPE_1 = 0x1;

	private static final byte SUB_TYPE_2 = 0x2;

	private static final byte SUB_TYPE_5 = 0x5;

	private static final byte SUB_TYPE_6 = 0x6;

	private static final int FLAG_ENABLED = 0x1;

	private static final int FLAG_NONE = 0x0;

	/**
	 * Read from the CREnabled profile key, true when absent; a type-6 command is answered with 1
	 * only while this is set and the server's value is 1.
	 */
	private boolean enabled;

	/**
	 * Program launched after the handshake; null or empty means nothing is launched automatically.
	 */
	private String initialProgram;

	/**
	 * Profile command line, sent as the parameters of the named request and reported as present or
	 * absent in type-5 replies.
	 */
	private String startupArgs;

	/**
	 * Set once a type-0 frame has been answered; a type-2 frame launches the initial program only
	 * after that.
	 */
	private boolean ready;

	/**
	 * Handlers waiting for a completion, newest on top; resolve() pushes, completeRequest() and
	 * onStop() pop, so completions are matched last-in first-out.
	 */
	private Stack pendingHandlers;

	/**
	 * Set by the first status frame of either type; resolve() sends nothing and returns false
	 * before it.
	 */
	private boolean started;

	private static final int MAX_FRAME_SIZE = 0x10000;

	private static final int FLAG_1 = 0x1;

	private static final int FLAG_2 = 0x2;

	private static final int FLAG_4 = 0x4;

	private static final int HEADER_SIZE = 0xc;

	private static final int VERSION_2 = 0x2;

	private static final int VERSION_4 = 0x4;

	private static final int TIMEOUT_10 = 0xa;

	/**
	 * Largest parameter size in bytes from a type-3 command, kept even; stays 0 until such a
	 * command arrives.
	 */
	private int maxDataLength = 0;

	public CTLVirtualDriver() {
		super(CHANNEL_INFO);
		ready = false;
		pendingHandlers = new Stack();
		started = false;
	}

	public void onSettings(
	    PatchableByteArrayOutputStream modifiedServerSettings) {
	}

	/**
	 * Reads the profile settings that the status replies and the automatic launch depend on.
	 */
	public final void process(IcaProfileReader icaProfile) {
		enabled = icaProfile.getBoolean("CREnabled", true);
		initialProgram = icaProfile.getString("InitialProgram", null);
		startupArgs = IcaProfileHelper.getCommandLine(icaProfile);
	}

	protected final void process()
	    throws IOException {
		// The payload is read in full before dispatch, so every handler works on a complete byte
		// array.
		int frameLen = channel.readInt();
		byte frameType = channel.readByte();
		channel.readByte();
		byte buff[] = new byte[frameLen];
		channel.readBytes(buff, 0, buff.length);
		switch (frameType) {
			case CMD_TYPE_0: // '\0'
				buildStatusResponse(buff, true);
				break;

			case CMD_TYPE_2: // '\002'
				buildStatusResponse(buff, false);
				break;

			case CMD_TYPE_4: // '\004'
				completeRequest(buff);
				break;

			case CMD_TYPE_9: // '\t'
				runProgram(buff);
				break;

			case CMD_TYPE_1: // '\001'
			case CMD_TYPE_3: // '\003'
			case CMD_TYPE_8: // '\b'
			// Types 1, 3 and 8 are rejected the same way as any unlisted type.
			default:
				throw new ProtocolException("Control Virtual Channel unknown command: "
				    + StringUtils.toHexByte(frameType));
		}
	}

	public void onStateChanged(int newState) {
	}

	protected void onStop() {
		// Each handler still waiting is popped and notified with state 6, leaving the stack empty.
		while (!pendingHandlers.empty()) {
			SessionStateHandler handler = (SessionStateHandler) pendingHandlers.pop();
			if (handler != null)
				handler.onStateChanged(6);
		}
	}

	/**
	 * With expectResponse, builds one reply entry for each command of type 1, 2, 5 or 6, and of
	 * type 3 when its value is non-zero, and sends them as one packet. Without it, only state is
	 * recorded and the initial program may be started.
	 */
	private void buildStatusResponse(byte buff[], boolean expectResponse)
	    throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		started = true;
		int packetCount = 0;
		// The first two bytes hold the offset of the first command, the third the command count.
		int offset = PacketWriter.readShort(buff, 0);
		byte numCommands = buff[2];
		byte responseType = CMD_TYPE_0;
		for (int icmd = 0; icmd < numCommands; icmd++) {
			int oldOffset = offset;
			// Each command has a 2-byte type, a length byte that covers the whole command
			// including this 4-byte header, and a padding byte; the body follows.
			int type = PacketWriter.readShort(buff, offset);
			offset += 2;
			byte length = buff[offset++];
			offset++;
			switch (type) {
				default:
					break;

				case 5: // '\005'
					// Only the last type-5 command's first body byte is kept; after the loop it
					// decides whether a type-2 frame starts the initial program.
					responseType = buff[offset];
					if (expectResponse) {
						packetCount++;
						PacketWriter.writeShort(os, type);
						os.write(length);
						os.write(0);
						// Reply body: a flag that is 1 when startup arguments exist, then three
						// zero bytes.
						int hasArgs = 1;
						if (StringUtils.isEmpty(startupArgs))
							hasArgs = 0;
						os.write(hasArgs);
						os.write(0);
						os.write(0);
						os.write(0);
					}
					break;

				case 6: // '\006'
					int subsubtype = PacketWriter.readInt(buff, offset);
					if (expectResponse) {
						packetCount++;
						PacketWriter.writeShort(os, type);
						os.write(length);
						os.write(0);
						int enable = 0;
						if (enabled && subsubtype == 1)
							enable = 1;
						PacketWriter.writeInt(os, enable);
					}
					break;

				case 3: // '\003'
					int maxDataLen = PacketWriter.readShort(buff, offset);
					if (maxDataLen != 0) {
						maxDataLength = maxDataLen;
						// Clearing bit 0 rounds down to an even size, e.g. 2049 becomes 2048.
						maxDataLength &= -2;
						if (expectResponse) {
							packetCount++;
							PacketWriter.writeShort(os, type);
							os.write(length);
							os.write(0);
							PacketWriter.writeShort(os, maxDataLength);
							PacketWriter.writeShort(os, 0);
							// A command whose length byte is 10 gets one more zero short in its
							// reply.
							if (length == TIMEOUT_10)
								PacketWriter.writeShort(os, 0);
						}
					}
					break;

				case 2: // '\002'
					int subsubtype1 = buff[offset];
					if (expectResponse) {
						packetCount++;
						PacketWriter.writeShort(os, type);
						os.write(length);
						os.write(0);
						os.write(SUB_TYPE_2);
						os.write(0);
						os.write(0);
						os.write(0);
						PacketWriter.writeInt(os, 0);
					}
					break;

				case 1: // '\001'
					int subsubtype2 = buff[offset];
					if (expectResponse) {
						packetCount++;
						PacketWriter.writeShort(os, type);
						os.write(length);
						os.write(0);
						os.write(SUB_TYPE_1);
						os.write(0);
						os.write(0);
						os.write(0);
					}
					break;
			}
			// Advancing from the command's start by its length skips any body bytes not read
			// above, including all bytes of unhandled types.
			offset = oldOffset + length;
		}

		if (expectResponse) {
			sendPacket(packetCount, os.toByteArray());
			ready = true;
		} else if (responseType == SUB_TYPE_1 && ready
		    && !StringUtils.isEmpty(initialProgram))
			resolve(initialProgram, startupArgs, this);
	}

	/**
	 * Prefixes the entries with an 8-byte header: a short of entry length plus 4, bytes 1 and 0, a
	 * short 4, the entry count and a zero byte. For example, 16 bytes of entries give a first
	 * short of 20 and a 24-byte packet.
	 */
	private void sendPacket(int packetCount, byte response[])
	    throws IOException {
		int len = response.length;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PacketWriter.writeShort(os, len + 4);
		os.write(SUB_TYPE_1);
		os.write(0);
		PacketWriter.writeShort(os, 4);
		os.write(packetCount);
		os.write(0);
		os.write(response, 0, response.length);
		byte fullPacket[] = os.toByteArray();
		channel.writeChunk(fullPacket, 0, fullPacket.length);
		channel.finish();
	}

	/**
	 * Returns false before any status frame or when sending throws, and true otherwise, including
	 * for a name without '#' that was not sent and got no handler pushed.
	 */
	public synchronized boolean resolve(String toResolve, String params,
	    SessionStateHandler sessionStateHandler) {
		if (started) {
			try {
				if (sendNamedRequest(toResolve, params))
					pendingHandlers.push(sessionStateHandler);
			} catch (IOException e) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Always reports 1, whatever requests were sent.
	 */
	public int getResult() {
		return 1;
	}

	private boolean sendNamedRequest(String toResolve_, String params)
	    throws IOException {
		String request = null;
		int extraChars = 0;
		int namesize = 0;
		int request0size = 0;
		int requesttotalsize = 0;
		// Only names beginning with '#' are sent; any other name returns false.
		if (toResolve_.startsWith("#")) {
			String toResolve = toResolve_.substring(1);
			// The text after '#' is wrapped in double quotes where they are missing, so #calc
			// becomes #"calc".
			if (!toResolve.startsWith("\""))
				toResolve = "\"" + toResolve;
			if (!toResolve.endsWith("\""))
				toResolve = toResolve + "\"";
			request = "#" + toResolve;
			request += "\0";
			namesize = UnicodeStrings.unicodeByteLength(request, extraChars);
			if (StringUtils.isEmpty(params))
				params = "";
			else if (UnicodeStrings.unicodeByteLength(params, 0) + 2 > maxDataLength)
				params = params.substring(0, (maxDataLength - 2) / 2);
			params += "\0";
			request0size = UnicodeStrings.unicodeByteLength(params, extraChars);
			// The fixed header takes 12 bytes, so the name starts at offset 12 and the parameters
			// right after the name.
			requesttotalsize = 0xc;
			int nameOffset = requesttotalsize;
			requesttotalsize += namesize;
			int paramsOffset = requesttotalsize;
			requesttotalsize += request0size;
			int totalSize = requesttotalsize;
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// Header: total size, a byte 3, a zero byte, name and parameter offsets, two zero
			// shorts and a zero int, 12 bytes in all.
			PacketWriter.writeShort(os, totalSize);
			int language = 3;
			os.write(language);
			int res = 0;
			os.write(res);
			PacketWriter.writeShort(os, nameOffset);
			PacketWriter.writeShort(os, paramsOffset);
			int counter = 0;
			PacketWriter.writeShort(os, counter);
			PacketWriter.writeShort(os, counter);
			PacketWriter.writeInt(os, res);
			byte buff[] = new byte[namesize];
			UnicodeStrings.writeUnicode(buff, 0, request);
			os.write(buff, 0, buff.length);
			buff = new byte[UnicodeStrings.unicodeByteLength(params, extraChars)];
			UnicodeStrings.writeUnicodeChars(buff, 0, params, request0size);
			os.write(buff, 0, buff.length);
			byte reqChunk[] = os.toByteArray();
			channel.writeChunk(reqChunk, 0, reqChunk.length);
			channel.finish();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Pops the most recent pending handler and hands it the payload's first int as the new state;
	 * a pending handler must exist.
	 */
	private synchronized void completeRequest(byte buff[])
	    throws IOException {
		int val = PacketWriter.readInt(buff, 0);
		SessionStateHandler sessionStateHandler = (SessionStateHandler) pendingHandlers
		    .pop();
		if (sessionStateHandler != null)
			sessionStateHandler.onStateChanged(val);
	}

	private void runProgram(byte buff[])
	    throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		int strStart = 0;
		int offset = PacketWriter.readShort(buff, strStart);
		int strEnd;
		// The name runs from the offset in the first two bytes to the first NUL or the payload
		// end.
		for (strEnd = offset; strEnd < buff.length; strEnd++)
			if (buff[strEnd] == 0)
				break;

		byte programNameBuff[] = new byte[strEnd - offset];
		System.arraycopy(buff, offset, programNameBuff, 0, programNameBuff.length);
		// Decoded with the platform default charset.
		String programName = new String(programNameBuff);
		// Result becomes 0 when loadUrl returns normally and stays 1 when it throws any exception,
		// which is swallowed.
		int commandResponse = 1;
		try {
			session.eventHandler.loadUrl(programName);
			commandResponse = 0;
		} catch (Exception e) {
		}
		// Reply: a short 4, type byte 10, a zero byte and the 4-byte result.
		PacketWriter.writeShort(os, 4);
		int resp = CMD_TYPE_10;
		os.write(resp);
		os.write(0);
		PacketWriter.writeInt(os, commandResponse);
		byte responseArray[] = os.toByteArray();
		channel.writeChunk(responseArray, 0, responseArray.length);
		channel.finish();
	}

}
