/*
 * Wraps a caller's byte array as an append-only output region that begins at a given offset. Each
 * write copies at the cursor, advances offset and length, and shrinks maxLength, which acts as the
 * space left. start keeps the first offset, and mode is only stored.
 */
package com.pelvaro.client.module;

public class DataBuffer
{
	private byte[] data;
	private int start;
	private int offset;
	private int length;
	private int maxLength;
	private int mode;

	public DataBuffer(byte[] buffer, int offset, int maxLength)
	{
		this.data = buffer;
		this.start = offset;
		this.offset = offset;
		this.maxLength = maxLength;
		mode = 0;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public byte[] getData() {
		return data;
	}

	public int getLength() {
		return length;
	}

	public int getStart() {
		return start;
	}

	public int getMode()
	{
		return mode;
	}

	/**
	 * Example: built with offset 10 and maxLength 100, a 30-byte write leaves offset 40, length 30
	 * and maxLength 70.
	 */
	public int write(byte[] buffer, int offset, int length)
	{
		int amount = length;
		System.arraycopy(buffer, offset, this.data, this.offset, amount);
		this.length += amount;
		this.maxLength -= amount;
		this.offset += amount;

		return amount;
	}

	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(super.toString())
		.append(" [buffer=")
		.append(data)
		.append(" (capacity=")
		.append(data != null ? data.length : 0)
		.append("), ")
		.append("length=")
		.append(length)
		.append(", offset=")
		.append(offset)
		.append(", maxLength=")
		.append(maxLength)
		.append("]");

		return buffer.toString(); 
	}
}
