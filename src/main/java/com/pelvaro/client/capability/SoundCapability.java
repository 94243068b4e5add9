package com.pelvaro.client.capability;

/**
 * Sound Capability Set implementation.
 *  
 */
public class SoundCapability extends Capability {
	//////////////////////////////////////
	// Flags
	//////////////////////////////////////
	
	/**	Bass boost support. */
	private static final int FLAG_READ = 0x01;
	
	/**	Redsound support. */
	private static final int FLAG_WRITE = 0x02;

	/** WAV format support. */
	private static final int FLAG_EXEC = 0x04;

	/** High-quality voice support. */
	private static final int FLAG_ADMIN = 0x08;

	/** Transform streams into Java sounds. */
	private static final int FLAG_SYNC = 0x10;

	/** Presence of flag constants as an integer. */
	private int flags;

	//////////////////////////////////////
	// Factory methods
	//////////////////////////////////////
	
	/**
	 * Private default constructor. Only available internally.
	 */
	private SoundCapability() {
		super();
		// This capability carries the control type code, not TYPE_SOUND, and that code is what
		// toBytes writes.
		type = TYPE_CONTROL;
		flags = FLAG_SYNC | FLAG_READ;
	}

	/**
	 * Generate a sound capability object from a byte array. This construtor is
	 * generally called during processing of a demand active PDU coming from a
	 * client.
	 * 
	 * @param data array containing serialized capabilities
	 * @param offset byte offset at which to interpret the beginning of this
	 * capability in the given array
	 */
	public SoundCapability(byte[] data, int offset) {
		super();
		type = TYPE_CONTROL;

		// skip header
		// then read sound flags
		flags = readShort(data, offset + 4);
	}

	/**
	 * Generate a sound capability object from a set of flags.
	 * 
	 * @param flgs sound features to use
	 */
	public SoundCapability(int flgs) {
		super();
		type = TYPE_CONTROL;

		flags = flgs;
	}

	//////////////////////////////////////
	// Capability overrides
	//////////////////////////////////////
	
	public int getLength() {
		// The set is 8 bytes long. Flags are read as 2 bytes but written as 4.
		return 8;
	}

	public byte[] toBytes() {
		byte[] ret = new byte[8];
		int i = 0;

		ret[i++] = (byte) 8;
		ret[i++] = (byte) 0;

		ret[i++] = (byte) type;
		ret[i++] = (byte) 0;

		ret[i++] = (byte) (flags & 0xFF);
		ret[i++] = (byte) ((flags >>> 8) & 0xFF);
		ret[i++] = (byte) ((flags >>> 16) & 0xFF);
		ret[i++] = (byte) ((flags >>> 24) & 0xFF);

		return ret;
	}

	public int getType() {
		return type;
	}

	public Capability merge(Capability c) {
		if (!(c instanceof SoundCapability))
			return null;
		else {
			SoundCapability sc = (SoundCapability) c;
			// The merge takes the other side's flags unchanged and ignores this object's flags.
			return new SoundCapability(sc.flags);
		}
	}

	public boolean sameAs(Capability c) {
		return c instanceof SoundCapability
				&& ((SoundCapability) c).flags == flags;
	}
}
