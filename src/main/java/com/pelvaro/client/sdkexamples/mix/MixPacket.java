/*
 * Parses one Mix request header from the channel stream as a fixed sequence of 2- and 4-byte
 * fields, then reads any payload, and keeps the fields. The two encode methods build reply byte
 * arrays from the channelId and the derived type value captured by the constructor, so each reply
 * depends on the request it came from.
 */
package com.pelvaro.client.sdkexamples.mix;

import com.pelvaro.client.sdk.Marshall;
import com.pelvaro.client.sdk.VirtualChannelStream;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;

class MixPacket {

	public MixPacket(b mixChannel, VirtualChannelStream stream) throws EOFException {
		this.channel = mixChannel;

		channelId = stream.readUInt2();
		command = stream.readUInt2();
		totalLength = stream.readInt4();
		stream.readUInt2(); // user space length, unused
		int argsLength = stream.readUInt2();
		// type is the length left after removing the argument bytes; for example, totalLength 20
		// and argsLength 5 give 15, and both encode methods derive their length field from it.
		type = totalLength - argsLength;

		stream.readUInt2(); // control space length, unused
		sequence = stream.readInt4();

		// echo command carries two arguments
		if (command == 0) {
			// Echo arguments come before the payload, so the stream order is header, two 2-byte
			// arguments, then argsLength payload bytes.
			arg1 = stream.readUInt2();
			arg2 = stream.readUInt2();
		}

		// An argsLength of 0 gives an empty array, and readBytes is asked for zero bytes.
		payload = new byte[argsLength];
		stream.readBytes(payload, 0, payload.length);
	}
	
	/**
	 * Builds a reply header carrying a single 4-byte value and no payload.
	 */
	byte[] encodeEmpty(int val) throws EOFException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		
		// For example, a type of 15 gives a length field of 11.
		totalLength = type - 4;

		Marshall.writeInt2(stream, channelId);
		// Command field 0 is the same number as the echo command, and the remaining three 2-byte
		// fields are zero.
		Marshall.writeInt2(stream, 0);
		Marshall.writeInt4(stream, totalLength);
		Marshall.writeInt2(stream, 0);
		Marshall.writeInt2(stream, 0);
		Marshall.writeInt2(stream, 0);
		
		Marshall.writeInt4(stream, val);
		return stream.toByteArray();
	}
	
	/**
	 * Builds a reply header followed by the given data.
	 */
	byte[] encodePayload(byte[] data) throws EOFException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		
		// For example, a type of 15 with the 36 bytes of time data gives 51.
		totalLength = type + data.length;

		Marshall.writeInt2(stream, channelId);
		Marshall.writeInt2(stream, 1);
		Marshall.writeInt4(stream, totalLength);
		Marshall.writeInt2(stream, 0);
		// The argument length field equals the data size, which is the counterpart of the
		// argsLength that the constructor reads.
		Marshall.writeInt2(stream, data.length);
		Marshall.writeInt2(stream, 0);
		
		Marshall.writeInt4(stream, type);
		stream.write(data, 0, data.length);
		
		return stream.toByteArray();
	}

	int getCommand(){
		return command;
	}
	
	int getArg1(){
		return arg1;
	}
	
	int getArg2(){
		return arg2;
	}

	String getPayloadString() {
		// Decodes the bytes with the platform default charset.
		return new String(payload);
	}
	
	private final b channel;
	private int channelId;
	private int command;
	
	private int arg1;
	private int arg2;
	
	private int totalLength;
	private int type;
	private int sequence;
	private byte[] payload;
}
