package com.pelvaro.client.sdk;

import com.pelvaro.client.util.PacketWriter;

import java.io.ByteArrayOutputStream;

/** Writes numbers as the protocol carries them: little-endian. */
public final class Marshall {

	private Marshall() {
	}

	public static void writeInt2(ByteArrayOutputStream out, int value) {
		PacketWriter.writeShort(out, value);
	}

	public static void writeInt4(ByteArrayOutputStream out, int value) {
		PacketWriter.writeInt(out, value);
	}
}
