/*
 * Byte buffer whose two-byte placeholder slots are patched when the output is built: offset
 * markers receive the total output length and references receive the position of data appended
 * after the body. Writes go to the inherited buffer while the two Vectors record slot positions;
 * toByteArray appends referenced blocks in registration order and fills every slot low byte first.
 * reset clears both lists so the stream can be reused.
 */
package com.pelvaro.client;

import com.pelvaro.client.util.IntObjectPair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public final class OffsetOutputStream extends ByteArrayOutputStream {
	private static final String outputPrefix = "OffsetableOutput>   ";
	private Vector offsetMarkers;
	private Vector pointerFixups;

	public OffsetOutputStream(int initialCapacity) {
		super(initialCapacity);
		pointerFixups = new Vector();
		offsetMarkers = new Vector();
	}

	public OffsetOutputStream() {
		pointerFixups = new Vector();
		offsetMarkers = new Vector();
	}

	// Reserves two bytes that will receive the total length of the output.
	public final void writeOffsetMarker() {
		// The slot position is also its index in the final array, since referenced data is only
		// appended after the body.
		offsetMarkers.addElement(new Integer(size()));
		write(0);
		write(0);
	}

	public final void writeReference(byte value) {
		byte data[] = new byte[1];
		data[0] = value;
		writeReference(data, 0, 1);
	}

	// Reserves two bytes that will receive the offset of the data appended after the body.
	public final void writeReference(byte value[]) {
		// A null or empty array still takes a slot but gets no fixup, so the slot stays zero.
		if (value != null && value.length != 0) {
			IntObjectPair fixup = new IntObjectPair(size(), value);
			pointerFixups.addElement(fixup);
		}
		write(0);
		write(0);
	}

	public final void writeReference(byte value[], int offset, int length) {
		// A sub-range is copied into a new array of exactly that length; a whole array passes
		// through unchanged.
		if (value != null && (offset != 0 || length != value.length)) {
			byte tmp[] = new byte[length];
			System.arraycopy(value, offset, tmp, 0, length);
			value = tmp;
		}
		writeReference(value);
	}

	public final byte[] toByteArray() {
		if (!pointerFixups.isEmpty()) {
			ByteArrayOutputStream pointers = new ByteArrayOutputStream();
			byte head[] = super.toByteArray();
			for (Enumeration e = pointerFixups.elements(); e
			.hasMoreElements();) {
				// Example: a 10-byte body with references of 3 and 4 bytes gets offsets 10 and 13,
				// and any marker then receives 17.
				int address = pointers.size() + head.length;
				IntObjectPair pair = (IntObjectPair) e.nextElement();
				byte value[] = (byte[]) pair.value;
				pointers.write(value, 0, value.length);
				head[pair.key] = (byte) address;
				head[pair.key + 1] = (byte) (address >> 8);
			}

			byte pntrs[] = pointers.toByteArray();
			byte full[] = new byte[head.length + pntrs.length];
			System.arraycopy(head, 0, full, 0, head.length);
			System.arraycopy(pntrs, 0, full, head.length, pntrs.length);
			if (!offsetMarkers.isEmpty()) {
				for (Enumeration e = offsetMarkers.elements(); e
				.hasMoreElements();) {
					int index = ((Integer)e.nextElement()).intValue();
					full[index] = (byte) full.length;
					full[index + 1] = (byte) (full.length >> 8);
				}

			}
			return full;
		}
		// Without references the body alone is the output, so markers receive its length.
		byte result[] = super.toByteArray();
		if (!offsetMarkers.isEmpty()) {
			for (Enumeration e = offsetMarkers.elements(); e
			.hasMoreElements();) {
				int index = ((Integer)e.nextElement()).intValue();
				result[index] = (byte) result.length;
				result[index + 1] = (byte) (result.length >> 8);
			}

		}
		return result;
	}

	public final void writeTo(OutputStream out)
	throws IOException {
		byte value[] = toByteArray();
		out.write(value, 0, value.length);
	}

	public void write(byte value[]) {
		write(value, 0, value.length);
	}

	public final void reset() {
		super.reset();
		pointerFixups.removeAllElements();
		offsetMarkers.removeAllElements();
	}

	/**
	 * Matches the length toByteArray will return, without building the array.
	 */
	public final int totalSize() {
		int total = super.size();
		for (Enumeration e = pointerFixups.elements(); e
		.hasMoreElements();) {
			total += ((byte[]) ((IntObjectPair) e.nextElement()).value).length;
		}
		return total;
	}

	public final String toString() {
		byte rawData[] = toByteArray();
		return new String(rawData);
	}
}
