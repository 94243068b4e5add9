package com.pelvaro.client.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A subclass of ByteArrayOutputStream that keeps track of pointers and
 * length slots and converts them into the on-wire format when toByteArray
 * is called.
 */
public final
class PatchableByteStream extends ByteArrayOutputStream
{
	/**
	 * Short and long pointer entries hold a slot index plus the bytes placed after the contiguous
	 * data. Length slots hold only a slot index.
	 */
	private Vector shortPointers = new Vector();	// pointers to pointer slots
	private Vector lengthSlots = new Vector();		// pointers to reserved length slots
	private Vector longPointers = new Vector();		// pointers to 4-byte offset slots

	/**
	 *  Constructs a new PatchableByteStream with an explicit initial capacity.
	 */
	public PatchableByteStream(int size)
	{
		super(size);
	}

	/**
	 *  Constructs a new PatchableByteStream with a default size of 32 bytes.
	 */
	public PatchableByteStream()
	{
		super();
	}

	/**
	 *  Reserves a 2-byte slot for the length of this object. It's patched with the total length
	 *  of the streamed bytes when they are written out with toByteArray.
	 */
	public final void reserveLengthSlot()
	{
		// The index is recorded before the two placeholder bytes are written, so it points at the
		// first of them.
		lengthSlots.addElement(new Integer(size()));
		write(0);
		write(0);
	}

	/**
	 *  Writes a 2-byte offset of a single byte stored after the contiguous data.
	 */
	public final void writeByte(byte b)
	{
		writeShortRef(new byte[]{b}, 0, 1);
	}

	/**
	 * Writes a 2-byte offset of a byte array which must be written after all
	 * contiguous data in the stream.  This cannot be used to write backwards
	 * pointers to previously written data, or forward pointers to data that
	 * will be written
	 */																	
	public final void writeShortRef(byte b[])
	{
		// A null or empty array records nothing and leaves the slot as zero.
		if (b != null && b.length != 0)
		{
			TaggedObject pp = new TaggedObject(size(), b);
			shortPointers.addElement(pp);
		}
		write(0);
		write(0);
	}

	/**
	 * Writes a 4-byte offset of a byte array which must be written after all
	 * contiguous data in the stream.  This cannot be used to write backwards
	 * pointers to previously written data, or forward pointers to data that
	 * will be written
	 */																	
	public final void writeLongRef(byte b[])
	{
		if (b != null && b.length != 0)
		{
			TaggedObject pp = new TaggedObject(size(), b);
			longPointers.addElement(pp);
		}
		// reserve 4 bytes for the offset
		write(0); write(0); write(0); write(0);
	}

	/**
	 * Writes a 2-byte offset of a byte array which must be written after all
	 * contiguous data in the stream.  This cannot be used to write backwards
	 * pointers to previously written data, or forward pointers to data that
	 * will be written
	 */																	
	public final void writeShortRef(byte b[], int offset, int length)
	{
		// A full array is kept by reference; a sub-range is copied into its own array.
		if (b != null && (offset != 0 || length != b.length))
		{
			byte[] newB = new byte[length];
			System.arraycopy(b, offset, newB, 0, length);
			b = newB;
		}
		writeShortRef(b);
	}

	/**
	 * Writes a 4-byte offset of a byte array which must be written after all
	 * contiguous data in the stream.  This cannot be used to write backwards
	 * pointers to previously written data, or forward pointers to data that
	 * will be written
	 */																	
	public final void writeLongRef(byte b[], int offset, int length)
	{
		if (b != null && (offset != 0 || length != b.length))
		{
			byte[] newB = new byte[length];
			System.arraycopy(b, offset, newB, 0, length);
			b = newB;
		}
		writeLongRef(b);
	}

	/**
	 *  Creates a newly allocated byte array. The array contains the streamed bytes
	 *  and the stream is patched with length and offset data.	 
	 */
	public final byte[] toByteArray()
	{
		byte[] tagless;
		
		// Without references, the raw bytes are returned, and only length slots are patched.
		if (shortPointers.isEmpty() && longPointers.isEmpty())
		{
			tagless = super.toByteArray();
		}
		else
		{
			// Convert the pointers into real offsets.
			// The tag list is a vector containing
			// TaggedObject objects. The tag is the index
			// in output of the appropriate pointer slot.
	
			byte[] output = super.toByteArray();

			ByteArrayOutputStream shortPool = new ByteArrayOutputStream();
			for (Enumeration e = shortPointers.elements(); e.hasMoreElements();)	
			{
				// Output order is contiguous data, then each short-ref block in call order, then
				// each long-ref block. Example: 10 contiguous bytes, a 3-byte short ref and a
				// 2-byte long ref put the short block at 10 and the long block at 13, for 15 bytes
				// in all.
				int offset = output.length + shortPool.size();	// total offset of pointed object
				TaggedObject to = (TaggedObject) e.nextElement();
				byte[] contiguous = (byte[]) to.value;
				
				// Write this tagged data into the pool
				shortPool.write(contiguous, 0, contiguous.length);

				// Patch the LSB and MSB of this pointer
				output[to.index] = (byte) offset;
				// Offsets are little-endian. A 2-byte slot keeps only the low 16 bits of the
				// offset.
				output[to.index + 1] = (byte) (offset >> 8);
			}
			byte[] shortBytes = shortPool.toByteArray();

			ByteArrayOutputStream longPool = new ByteArrayOutputStream();
			for (Enumeration e = longPointers.elements(); e.hasMoreElements();)	
			{
				// Long-ref offsets count the whole short pool, which is why that pool is finished
				// first.
				int offset = output.length + shortBytes.length + longPool.size();	// total offset of pointed object
				TaggedObject to = (TaggedObject) e.nextElement();
				byte[] contiguous = (byte[]) to.value;
 				
				// Write this tagged data into the pool
				longPool.write(contiguous, 0, contiguous.length);

				// Patch the bytes of this pointer, least significant first
				output[to.index] = (byte) offset;
				output[to.index + 1] = (byte) (offset >> 8);
				output[to.index + 2] = (byte) (offset >> 16);
				output[to.index + 3] = (byte) (offset >> 24);
			}
			byte[] longBytes = longPool.toByteArray();

			// instead of writing long refs out in-place, write them out at the end after
			// the short refs
			tagless = new byte[output.length + shortBytes.length + longBytes.length];
			System.arraycopy(output, 0, tagless, 0, output.length);
			System.arraycopy(shortBytes, 0, tagless, output.length, shortBytes.length);
			System.arraycopy(longBytes, 0, tagless, output.length + shortBytes.length, longBytes.length);
		}
		
		// Reserved Length slots can be to the tagged data as well as
		// directly contiguous data. They are patched after tagged
		// data is processed.

		if (!lengthSlots.isEmpty())
		{
			for (Enumeration e = lengthSlots.elements(); e.hasMoreElements();)	
			{
				int index = ((Integer) e.nextElement()).intValue();	// hard cast to int now
				// Every length slot receives the full output length, pool blocks included, low
				// byte first. With 15 bytes the slot becomes 0x0F 0x00. This runs last because the
				// total is only known once the pools are appended.
				tagless[index] = (byte) tagless.length;
				tagless[index+1] = (byte) (tagless.length >> 8);
			}
		}

		return tagless;
	}

	/** Writes the complete contents of this byte array output stream to
	 * the specified output stream argument. */
	public final void writeTo(OutputStream stream)
		throws IOException
	{
		// Writes the patched array, not the raw buffer, so the output matches toByteArray.
		byte[] b = toByteArray();
		stream.write(b, 0, b.length);
	}

	/**
	 *  Writes an array of bytes into the output stream.
	 */
	public void write(byte[] b)
	{
		write(b, 0, b.length);
	}
	
	/**
	 * Calls reset of the super class and empties all vectors.
	 */
	public final void reset()
	{
		// The lists are cleared along with the buffer; stale indexes would otherwise patch slots
		// in new data.
		super.reset();
		shortPointers.removeAllElements();
		lengthSlots.removeAllElements();
		longPointers.removeAllElements();
	}

	/**
	 * Returns the size of the contiguous data plus the referenced data.
	 */
	public final int totalSize()
	{
		// Equals the length toByteArray returns, without building the array.
		int totalSize = super.size();
		for (Enumeration e = shortPointers.elements(); e.hasMoreElements();)
		{
			TaggedObject pp = (TaggedObject) e.nextElement();
			byte[] b = (byte[]) pp.value;
			totalSize += b.length;
		}
		for (Enumeration e = longPointers.elements(); e.hasMoreElements();)
		{
			TaggedObject pp = (TaggedObject) e.nextElement();
			byte[] b = (byte[]) pp.value;
			totalSize += b.length;
		}
		return totalSize;
	}

	public final String toString()
	{
		// Decodes the patched bytes with the platform default charset.
		byte[] data = toByteArray();
		return new String(data);
	}
	
}
