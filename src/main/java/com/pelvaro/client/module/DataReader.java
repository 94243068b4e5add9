/*
 * Declares the read operations of a sequential source: single and multiple bytes, skip, the
 * integer readers, readVarInt and readString. Each of these can throw IOException, while available
 * reports what is left.
 */
package com.pelvaro.client.module;

import java.io.IOException;

public interface DataReader
{
	public byte readByte() throws IOException;
	public void readBytes(byte[] buffer, int start, int length) throws IOException;
	public void skip(int amount) throws IOException;
	public int readUnsignedByte() throws IOException;
	public int readShort() throws IOException;
	public int readInt() throws IOException;
	public int readUnsignedShort() throws IOException;
	public int readUnsignedInt() throws IOException;
	public int readVarInt() throws IOException;
	public String readString(int format, int numBytes) throws IOException;
	public int available();
}
