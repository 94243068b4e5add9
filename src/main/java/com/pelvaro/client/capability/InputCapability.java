package com.pelvaro.client.capability;

/**
 * Input Capability Set implementation.
 * 
 */
public class InputCapability extends Capability {
	//////////////////////////////////////
	// Flags
	//////////////////////////////////////
	
	/** Mask for flag that fast-path input is supported. */
	public static final int FLAG_FOCUS = 0x01;

	/** Presence of flags as a single integer. */
	private int flags;

	//////////////////////////////////////
	// Supported inputs
	//////////////////////////////////////
	
	/** Support for fast-path input input. */
	private boolean fastPath = false;

	//////////////////////////////////////
	// Factory methods
	//////////////////////////////////////
	
	/**
	 * Generate an input capability object from a byte array. This construtor is
	 * generally called during processing of a demand active PDU coming from a
	 * client.
	 * 
	 * @param data array containing serialized capabilities
	 * @param offset byte offset at which to interpret the beginning of this
	 * capability in the given array
	 */
	public InputCapability(byte[] data, int offset) {
		super();
		type = TYPE_INPUT;

		flags = readShort(data, offset + 4);

		parseFlags();
	}

	/**
	 * Generate an input capability object from a set of flags. This constructor
	 * is generally called during construction of a confirm active PDU sent from
	 * a client.
	 * 
	 * @param flgs sum of flag constants
	 */
	public InputCapability(int flgs) {
		super();
		type = TYPE_INPUT;

		flags = flgs;

		parseFlags();
	}

	//////////////////////////////////////
	// Accessors
	//////////////////////////////////////
	
	/**
	 * Return whether fast-path input will be reported by the client.
	 * 
	 * @return true if fast-path input is supported
	 */
	public boolean isFastPath() {
		return fastPath;
	}

	//////////////////////////////////////
	// Capability overrides
	//////////////////////////////////////
	public int getLength() {
		return 6;
	}

	public byte[] toBytes() {
		byte[] ret = new byte[6];
		int i = 0;

		ret[i++] = (byte) 6;
		ret[i++] = (byte) 0;

		ret[i++] = (byte) type;
		ret[i++] = (byte) 0;

		ret[i++] = (byte) (flags & 0xFF);
		ret[i++] = (byte) ((flags >>> 8) & 0xFF);
		
		return ret;
	}

	public int getType() {
		return type;
	}

	public Capability merge(Capability c) {
		if (!(c instanceof InputCapability)) {
			return null;
		} else {
			InputCapability ic = (InputCapability) c;
			// Only features both sides support are kept. For example, 0x01 & 0x03 gives 0x01.
			return new InputCapability(ic.flags & flags);
		}
	}

	public boolean sameAs(Capability c) {
		if (c instanceof InputCapability) {
			InputCapability ic = (InputCapability) c;
			// Equality looks only at the fast-path bit, so other flag bits are ignored.
			return ic.fastPath == fastPath && ic.type == type;
		}
		return false;
	}

	private void parseFlags() {
		// This only sets the field and never clears it, so it relies on fastPath starting false.
		if ((flags & FLAG_FOCUS) == FLAG_FOCUS)
			fastPath = true;
	}
}
