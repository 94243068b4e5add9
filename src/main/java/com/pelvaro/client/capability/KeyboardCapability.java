package com.pelvaro.client.capability;

/**
 * Keyboard Capability Set implementation.
 * 
 */
public class KeyboardCapability extends Capability {
	//////////////////////////////////////
	// Flags
	//////////////////////////////////////
	
	/** Mask for flag that keyboard layout is supported. */
	public static final int FLAG_LAYOUT = 2;

	/** Mask for flag that ALT key support is available. */
	public static final int FLAG_ALT = 4;

	/** Mask for flag that Unicode support is available. */
	public static final int FLAG_UNICODE = 8;
	
	/** Presence of flags as a single integer. */
	private int flags;

	//////////////////////////////////////
	// Features
	//////////////////////////////////////
	
	/** Support for keyboard layouts other than US. */
	private boolean supportsLayout = false;

	/** Support for alternative text keys (such as ALT and CTRL). */
	private boolean supportsAlt = false;

	/** Support for Unicode/multi-byte text. */
	private boolean supportsUnicode = false;

	/** Whether there is support for any of the functions. */
	private boolean hasAnySupport = false;

	//////////////////////////////////////
	// Factory methods
	//////////////////////////////////////

	/**
	 * Private default constructor. Only available internally.
	 */
	private KeyboardCapability() {
		super();
		type = TYPE_KEYBOARD;
		flags = 0;
		parseFlags();
	}

	/**
	 * Generate a keyboard capability object from a byte array. This constructor
	 * is generally called during processing of a demand active PDU coming from
	 * a client.
	 * 
	 * @param data array containing serialized capabilities
	 * @param offset byte offset at which to interpret the beginning of this
	 * capability in the given array
	 */
	public KeyboardCapability(byte[] data, int offset) {
		super();
		type = TYPE_KEYBOARD;

		// skip header

		// then read keyboard support flags
		flags = readShort(data, offset + 4);
		parseFlags();
	}

	/**
	 * Generate a keyboard capability object from a set of flags.
	 * 
	 * @param flgs sum of flag constants
	 */
	public KeyboardCapability(int flgs) {
		super();
		type = TYPE_KEYBOARD;

		flags = flgs;
		parseFlags();
	}

	//////////////////////////////////////
	// Accessors
	//////////////////////////////////////
	
	/**
	 * Check the level of keyboard support.
	 * 
	 * @return an int indicating the level of keyboard support: 0 = no advanced
	 * features exist, 2 = supports keyboard layouts, 3 = supports alternative
	 * text keys, 4 = supports Unicode.
	 */
	public int getSupportLevel() {
		// The highest feature wins. Layout plus Unicode reports 4, and flag bit 1 alone reports 0.
		if (hasAnySupport) {
			if (supportsUnicode) {
				return 4;
			} else if (supportsAlt) {
				return 3;
			} else if (supportsLayout) {
				return 2;
			}
		}
		return 0;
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

		ret[i++] = (byte) flags;
		ret[i++] = (byte) (flags >>> 8);

		return ret;
	}

	public int getType() {
		return type;
	}

	public Capability merge(Capability c) {
		if (!(c instanceof KeyboardCapability))
			return null;
		else {
			KeyboardCapability kc = (KeyboardCapability) c;
			// The AND keeps only features common to both sides. For example, 6 & 12 gives 4 (ALT).
			return new KeyboardCapability(flags & kc.flags);
		}
	}

	public boolean sameAs(Capability c) {
		if (!(c instanceof KeyboardCapability))
			return false;
		else {
			KeyboardCapability kc = (KeyboardCapability) c;
			// Unknown flag bits are not compared, only the three known features.
			return kc.hasAnySupport == hasAnySupport
					&& kc.supportsLayout == supportsLayout
					&& kc.supportsAlt == supportsAlt
					&& kc.supportsUnicode == supportsUnicode
					&& kc.type == type;
		}
	}

	/**
	 * Parse the flags returned by the client
	 */
	private void parseFlags() {
		if ((flags & FLAG_LAYOUT) != 0)
			supportsLayout = true;
		if ((flags & FLAG_ALT) != 0)
			supportsAlt = true;
		if ((flags & FLAG_UNICODE) != 0)
			supportsUnicode = true;

		hasAnySupport = supportsLayout || supportsAlt || supportsUnicode;
	}
}
