package com.pelvaro.client.sdk;

import java.io.EOFException;

/**
 * A third-party channel's data: reads block until the server's bytes are there and throw
 * EOFException when the channel closes; numbers are little-endian; writes go to the server.
 */
public interface VirtualChannelStream {

	byte readByte() throws EOFException;

	void readBytes(byte[] data, int offset, int length) throws EOFException;

	void skipBytes(int count) throws EOFException;

	int readUInt1() throws EOFException;

	int readInt2() throws EOFException;

	int readUInt2() throws EOFException;

	int readInt4() throws EOFException;

	void writeBytes(byte[] data, int offset, int length);
}
