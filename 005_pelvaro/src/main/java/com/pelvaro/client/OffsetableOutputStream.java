package com.pelvaro.client;

import com.pelvaro.OffsetData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
* Extension of byte array output stream to support deferred output
* at offset.
*
* Useful when data lengths at block start are unknown.
* Call <pre>writeDeferred</pre> or <pre>writeDeferredRange</pre> to defer
* the writing of any deferred content.
* Call <pre>reserveLengthField</pre> to indicate a defer point that should have
* the entire stream contents length be written to the length bytes.
* 
*/
final public class OffsetableOutputStream extends ByteArrayOutputStream
{
	private static final String DBG_PREFIX = "OffsetableOutput>   ";
	/**
	 * Holds deferred data in write order; each entry's offset points at its 2-byte placeholder.
	 */
	private Vector   patches = new Vector();
	/**
	 * Positions of 2-byte fields that are later filled with the total length.
	 */
	private Vector   lengthOffsets = new Vector();

	/**
	* Construct output stream, setting initial size.
	* @param size the default size of the output data buffer
	*/
	public OffsetableOutputStream(int size) {
		super(size);
	}
	/** Construct output stream, defaulting initial size. */
	public OffsetableOutputStream() { super(); }

	/** Insert a deferred length field at current position. */
	public final void reserveLengthField() {
		// Filled in toByteArray, low byte first; lengths above 65535 keep only 16 bits.
		lengthOffsets.addElement(new Integer(size()));
		write(0);
		write(0);
	}

	/**
	* Write a single byte as deferred data.
	* @param b value to write
	*/
	public final void writeByte(byte b) {
		// Despite the name, only a 2-byte offset placeholder goes inline. The byte itself lands in
		// the deferred tail.
		writeDeferredRange(new byte[] { b }, 0, 1);
    }

	/**
	* Write deferred byte-array data.
	* Write the byte array at the end of the stream.
	*
	* @param data byte array
	*/
	public final void writeDeferred(byte[] data) {
		// Null or empty data records no patch, so its placeholder stays 0.
		if ((data != null) && (data.length != 0)) {
		    // The array is kept by reference, so changes made to it before toByteArray show in the
		    // output.
		    OffsetData patch = new OffsetData(size(), data);
		    patches.addElement(patch);
		}
		write(0); // placeholder for the data offset
		write(0);
	}

	/**
	* Write deferred byte-array data range.
	* Write a range copy the byte array at the end of the stream.
	*
	* @param data byte array
	* @param offset range start
	* @param length range length
	*/
	public final void writeDeferredRange(byte[] data, int offset, int length) {
		// A whole array is passed on uncopied; only a sub-range is copied.
		if ((data != null) && ((offset != 0) || (length != data.length))) {
			byte temp[] = new byte[length];
			System.arraycopy(data, offset, temp, 0, length);
			data = temp;
		}
		writeDeferred(data);
	}

	/**
	* Patches if needed and returns the byte array contents.
	* Result will include all writes, in order, including deferred ones.
	*
	*/    
	public final byte[] toByteArray() {
		byte data[];
		if (!patches.isEmpty()) {
			/*
			* Deferred data is appended after the head; each placeholder
			* receives the offset of its data.
			*/
			ByteArrayOutputStream tail = new ByteArrayOutputStream();
			byte head[] = super.toByteArray();

			for (
				Enumeration el = patches.elements();
				el.hasMoreElements();
				) {
				// The offset is taken before appending. For example, a 10-byte head with patches
				// of 3 and 2 bytes gives offsets 10 and 13.
				int offset = tail.size() + head.length;
				OffsetData patch = (OffsetData) el.nextElement();
				byte patchData[] = (byte[]) patch.data;
				tail.write(patchData, 0, patchData.length);
				head[patch.offset] = (byte) offset;
				head[patch.offset + 1] = (byte) (offset >> 8);
			}
			byte[] patched = tail.toByteArray();

			data = new byte[head.length + patched.length];
			System.arraycopy(head, 0, data, 0, head.length);
			System.arraycopy(patched, 0, data, head.length, patched.length);
		}
		else {
			data = super.toByteArray();
		}
		// Length fields are written after the tail is appended, so they cover the deferred data
		// too.
		if (!lengthOffsets.isEmpty()) {
			for (
				Enumeration el = lengthOffsets.elements();
				el.hasMoreElements();
				) {
				int offset = ((Integer) el.nextElement()).intValue();
				data[offset] = (byte) data.length;
				data[offset + 1] = (byte) (data.length >> 8);
			}
		}
		return (data);
	}
	/**
	* {@inheritDoc}
	*/
	public final void writeTo(OutputStream os) throws IOException {
		// super.writeTo would write the unpatched buffer without the deferred data.
		byte[] data = toByteArray();
		os.write(data, 0, data.length);
	}
	/**
	* {@inheritDoc}
	*/
	public final void reset() {
		super.reset();
		// Clearing both lists keeps old offsets from patching new content.
		patches.removeAllElements();
		lengthOffsets.removeAllElements();
	}

	/**
	* Return the effective stream length, considering all defered writes.
	* @return total stream length
	*/
	public final int totalSize() {
		// This equals toByteArray().length.
		int length = super.size();
		for (
			Enumeration el = patches.elements();
			el.hasMoreElements();
			) {
			OffsetData patch = (OffsetData) el.nextElement();
			length += ((byte[]) patch.data).length;
		}
		return (length);
	}

    /**
     * Return the stream contents, including deferred data, as a String.
     *
     */
    public final String toString()    {
        byte [] b = toByteArray();
        // Decodes with the platform default charset.
        String s = new String(b);
        return s;

    }
}
