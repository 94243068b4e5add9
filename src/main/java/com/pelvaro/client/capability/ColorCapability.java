package com.pelvaro.client.capability;

/**
 * Color Capability Set implementation.
 * 
 */
public class ColorCapability extends Capability {
	//////////////////////////////////////
	// Color Modes
	//////////////////////////////////////

	/** Regular color table layout, expected green-to-blue. */
	public static final int MODE_DEFAULT = 0;
	/** Modified color table layout, expected blue-to-green. */
	public static final int MODE_ALT = 1;
	
	//////////////////////////////////////
	// Constants
	//////////////////////////////////////
	
	/**
	 * Number of bytes in the serialized capability, including the 2-byte
	 * length and 2-byte type header.
	 */
	private static final int PAYLOAD_LENGTH = 8;
	
	//////////////////////////////////////
	// Color depth
	//////////////////////////////////////
	
	/** Color depth in BPP. */
	private int colorDepth = 1;

	//////////////////////////////////////
	// Enabled?
	//////////////////////////////////////
	
	/** 
	 * Two states: 1 if enabled, 0 otherwise (disabled).
	 */
	private int enabled = 1;

	//////////////////////////////////////
	// Factory methods
	//////////////////////////////////////
	
	/**
	 * Private default constructor. Only available internally.
	 */
	private ColorCapability() { ; }

	/**
	 * Generate a color capability object from a byte array. 
	 * This constructor is generally called during processing of a demand active PDU 
	 * incoming from a client.
	 *
	 * @param data array containing serialized capabilities
	 * @param offset byte offset at which to interpret the beginning of this 
	 * capability in the given array
	 */
	public ColorCapability(byte[] data, int offset) {
		super();

		// skip header

		// read color depth and enabled flag
		colorDepth = Capability.readShort(data, offset + 4);
		// Any value other than 1 reads as disabled in isEnabled.
		enabled = Capability.readShort(data, offset + 6);
		
		type = TYPE_COLOR_TABLE;
	}

	/**
	 * Generate a color capability object from parameters.
	 * 
	 * @param depth actual color depth (BPP)
	 * @param enable 1 if color is enabled
	 */
	public ColorCapability(int depth, int enable) {
		super();
		
		colorDepth = depth;
		enabled = enable;

		type = TYPE_COLOR_TABLE;
	}

	//////////////////////////////////////
	// Accessors
	//////////////////////////////////////
	
	/**
	 * Return the value of the enabled flag
	 * @return true if color support should be enabled
	 */
	public boolean isEnabled() {
		return (enabled == 1);
	}
	
	//////////////////////////////////////
	// Capability overrides
	//////////////////////////////////////
	
	public int getLength() {
		return PAYLOAD_LENGTH;
	}

	public byte[] toBytes() {
		byte[] ret = new byte[PAYLOAD_LENGTH];
		int i = 0;
		
		ret[i++] = (byte)PAYLOAD_LENGTH;
		ret[i++] = 0;
		
		// Unlike most sets, the type is written as a full little-endian 16-bit value, and both
		// forms agree for types below 256.
		ret[i++] = (byte)((type) & 0xFF);
		ret[i++] = (byte)((type >>> 8) & 0xFF);
		
		ret[i++] = (byte)((colorDepth) & 0xFF);
		ret[i++] = (byte)((colorDepth >>> 8) & 0xFF);
		
		ret[i++] = (byte)(enabled & 0xFF);
		ret[i++] = (byte)((enabled >>> 8) & 0xFF);
		
		return ret;
	}

	public int getType() {
		return type;
	}

	public Capability merge(Capability c) {
		if(c instanceof ColorCapability) {
			ColorCapability cc = (ColorCapability)c;
			// use lesser of desired color table depths
			return new ColorCapability(Math.min(cc.colorDepth, colorDepth), 1);
		}
		else
			return null;
	}

	public boolean sameAs(Capability c) {
		if(c instanceof ColorCapability) {
			ColorCapability cc = (ColorCapability)c;
			return cc.colorDepth == colorDepth && cc.enabled == enabled;
		}
		else
			return false;
	}
}
