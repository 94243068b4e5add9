package com.pelvaro.client.capability;

/**
 * Base class for capability sets. Subclasses implement specific capabilities.
 * 
 */
public abstract class Capability {
	//////////////////////////////////////
	// Type
	//////////////////////////////////////
	
	/** Capability type. */
	protected int type;

	/** General capability type. */
	public static final int TYPE_GENERAL = 1;

	/** Keyboard capability type. */
	public static final int TYPE_KEYBOARD = 2;

	/** Control capability type. */
	public static final int TYPE_CONTROL = 3;

	/** Input capability type. */
	public static final int TYPE_INPUT = 4;

	/** Bitmap capability type. */
	public static final int TYPE_BITMAP = 6;

	/** Screen capability type. */
	public static final int TYPE_SCREEN = 8;

	/** Mouse capability type. */
	public static final int TYPE_MOUSE = 9;

	/** Pointer capability type. */
	public static final int TYPE_POINTER = 10;

	/** Offscreen bitmap cache capability type. */
	public static final int TYPE_OFFSCREEN = 12;

	/**
	 * The gaps in the numbering are intentional, since the values are the type codes written into
	 * the serialized header.
	 */
	public static final int TYPE_BRUSH = 13;

	/** Virtual channel capability type. */
	public static final int TYPE_VIRTUAL_CHANNEL = 16;

	/** Sound capability type. */
	public static final int TYPE_SOUND = 17;

	/** Compression capability type. */
	public static final int TYPE_COMPRESSION = 18;

	/** Color capability type. */
	public static final int TYPE_COLOR_TABLE = 20;

	/** Font capability type. */
	public static final int TYPE_FONT = 22;

	/**
	 * Get the length of the capability set in bytes, including the 2-byte
	 * length and 2-byte type header. Subclasses must implement.
	 *
	 * @return number of bytes in the serialized capability set
	 */
	public abstract int getLength();

	/**
	 * Outputs the contents of the capability to an array of bytes which can be sent
	 * as part of a demand active PDU. Subclasses must implement.
	 *
	 * @return byte array representing the capability
	 */
	public abstract byte[] toBytes();

	/**
	 * Get the type of capability.
	 *
	 * @return the Capability type, an integer matching one of the constants above
	 */
	public abstract int getType();

	/**
	 * Attempt to merge a given client or server capability with this one.
	 *
	 * @param c capability to reconcile with this one
	 * @return new Capability object representing most compromising features or null
	 * if capability cannot be negotiated and should be dropped
	 */
	public abstract Capability merge(Capability c);

	/** Do not override. */
	public final boolean equals(Object o) {
		// Equality is delegated to sameAs, which each subclass defines. hashCode is not
		// overridden, so equal capabilities may hash differently.
		if(o instanceof Capability)
			return sameAs((Capability)o);
		else
			return false;
	}

	/** Subclasses must implement. */
	public abstract boolean sameAs(Capability c);

	/**
	 * Return a 4-byte integer extracted from a byte array. Assumes 4 byte are
	 * available in little-endian order at data[offset]. This method is useful in the
	 * implementation of reading capability sets from binary data via the
	 * constructor.
	 *
	 * @param data byte array being extracted from
	 * @param offset index within byte array
	 * @return 4-byte integer representing the four bytes at data[offset]
	 */
	public static final int readInt(byte[] data, int offset) {
		// The bytes are little-endian, so {1,0,0,0} gives 1 and {0,1,0,0} gives 256. The top byte
		// is shifted into the sign bit, so 0xFF in the last byte gives a negative result.
		return (data[offset]   & 0xFF) |
				 ((data[offset+1] & 0xFF) << 8) |
				 ((data[offset+2] & 0xFF) << 16) |
				 ((data[offset+3] & 0xFF) << 24);
	}

	/**
	 * Return a 2-byte integer extracted from a byte array. Assumes 2 byte are
	 * available in little-endian order at data[offset]. This method is useful in the
	 * implementation of reading capability sets from binary data via the
	 * constructor.
	 *
	 * @param data byte array being extracted from
	 * @param offset index within byte array
	 * @return 2-byte integer representing the two bytes at data[offset]
	 */
	public static final int readShort(byte[] data, int offset) {
		// The result is unsigned, from 0 to 65535. For example, {0x34,0x12} gives 0x1234.
		return (data[offset]   & 0xFF) |
				 ((data[offset+1] & 0xFF) << 8);
	}
}
