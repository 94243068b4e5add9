package com.pelvaro.client.capability;

/**
 * Bitmap Capability Set implementation. Describes the codec, client dimensions,
 * and features of the client's bitmap cache.
 * 
 */
public class BitmapCapability extends Capability {
	//////////////////////////////////////
	// Version
	//////////////////////////////////////
	
	/** Version 1 (only). */
	public int version;

	//////////////////////////////////////
	// Flags
	//////////////////////////////////////
	
	/** Mask for flag that bitmaps can have a variable width. */
	private static final int FLAG_WIDE = 1;

	/** Mask for flag that bitmaps can have a variable height. */
	private static final int FLAG_HIGH = 2;

	/** Mask for flag that bitmaps can be transmitted compressed. */
	private static final int FLAG_PACKED = 4;

	/** Mask for flag that bitmap alpha surfaces are supported. */
	private static final int FLAG_ALPHA = 16;
	
	/** Presence of flags as a single integer. */
	public int flags;

	//////////////////////////////////////
	// Other fields
	//////////////////////////////////////
	
	/** Requested width in pixels. */
	public int cellWidth;

	/** Requested height in pixels. */
	public int cellHeight;

	/** Number of bitmap cache cells to establish on the client (may be zero). */
	public int cellCount;

	//////////////////////////////////////
	// Factory methods
	//////////////////////////////////////
	
	private BitmapCapability() {
		super();
		this.type = TYPE_BITMAP;
	}

	/**
	 * Generate a bitmap capability object from a byte array. This construtor is
	 * generally called during processing of a demand active PDU coming from a
	 * client.
	 * 
	 * @param data array containing serialized capabilities
	 * @param offset byte offset at which to interpret the beginning of this
	 *            capability in the given array
	 */
	public BitmapCapability(byte[] data, int offset) {
		super();
		this.type = TYPE_BITMAP;

		// skip header (4 bytes already read into type and length of capability)

		// then read version (2 bytes)
		version = readShort(data, offset + 4);
		cellWidth = readShort(data, offset + 6);
		// The flags field is read as 4 bytes at offset+8, followed by cellHeight at offset+12.
		// toBytes writes flags as 4 bytes, so its layout matches this reader.
		flags = readInt(data, offset + 8);
		cellHeight = readShort(data, offset + 12);
		cellCount = readShort(data, offset + 14);
	}

	/**
	 * Generate a bitmap capability object from parameters.
	 * 
	 * @param width in pixels
	 * @param height in pixels
	 * @param caches number of cells in bitmap cache
	 */
	public BitmapCapability(int width, int height, int caches) {
		super();
		this.type = TYPE_BITMAP;

		version = 1;
		cellWidth = width;
		// New objects always advertise HIGH and PACKED. WIDE and ALPHA are never set here.
		flags = FLAG_HIGH | FLAG_PACKED;
		cellHeight = height;
		cellCount = caches;
	}

	//////////////////////////////////////
	// Accessors
	//////////////////////////////////////
	
	/**
	 * Return whether bitmap cells are persistent.
	 * 
	 * @return true if bitmap cells are designated as persistent
	 */
	public boolean isPersistent() {
		// This reports the FLAG_HIGH bit under the name persistent.
		return ((flags & FLAG_HIGH) != 0);
	}

	/**
	 * Return whether bitmaps compressed using a specific algorithm will be
	 * transmitted.
	 * 
	 * @return true if bitmap compression will be used by the client
	 */
	public boolean isCompressed() {
		return ((flags & FLAG_PACKED) != 0);
	}

	//////////////////////////////////////
	// Capability overrides
	//////////////////////////////////////
	
	public int getLength() {
		return 16;
	}

	public byte[] toBytes() {
		int i = 0;
		byte[] ret = new byte[16];

		// The header is a 2-byte length and a 2-byte type. Both fit in the low byte, so the high
		// bytes are zero. The version is written as one byte, so only values up to 255 survive.
		ret[i++] = (byte) 16;
		ret[i++] = (byte) 0;
	
		ret[i++] = (byte) type;
		ret[i++] = (byte) 0;

		ret[i++] = (byte) version;
		ret[i++] = (byte) 0;

		ret[i++] = (byte) (cellWidth & 0xFF);
		ret[i++] = (byte) ((cellWidth >>> 8) & 0xFF);

		ret[i++] = (byte) (flags & 0xFF);
		ret[i++] = (byte) ((flags >>> 8) & 0xFF);
		ret[i++] = (byte) ((flags >>> 16) & 0xFF);
		ret[i++] = (byte) ((flags >>> 24) & 0xFF);

		ret[i++] = (byte) (cellHeight & 0xFF);
		ret[i++] = (byte) ((cellHeight >>> 8) & 0xFF);

		ret[i++] = (byte) (cellCount & 0xFF);
		ret[i++] = (byte) ((cellCount >>> 8) & 0xFF);
		return ret;
	}

	public int getType() {
		return this.type;
	}

	public Capability merge(Capability c) {
		if(!(c instanceof BitmapCapability))
			return null;
		else
			return new BitmapCapability(cellWidth, cellHeight, cellCount);
	}

	public boolean sameAs(Capability c) {
		if(c instanceof BitmapCapability) {
			BitmapCapability bc = (BitmapCapability)c;
			return	bc.version == version &&
					bc.cellWidth == cellWidth &&
					bc.flags == flags &&
					bc.cellHeight == cellHeight &&
					bc.cellCount == cellCount;
		}
		else
			return false;
	}
}
