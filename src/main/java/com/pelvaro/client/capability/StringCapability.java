package com.pelvaro.client.capability;

/**
 * Farm channel capability 2: how strings are sent, 1 byte a character (ASCII) or 2 (UTF-16).
 * Its callers read that size from getLength; this side offers UTF-16 and takes either.
 */
public class StringCapability extends Capability {
	private int value;

	public StringCapability() {
		this(2);
	}

	public StringCapability(int value) {
		type = 2;
		this.value = value;
	}

	/** Bytes a character: 1 or 2. */
	public int getLength() {
		return value;
	}

	public byte[] toBytes() {
		return new byte[] {6, 0, 2, 0, (byte) value, 0};
	}

	public int getType() {
		return type;
	}

	public Capability merge(Capability c) {
		if (!(c instanceof StringCapability)) return null;
		int other = ((StringCapability) c).value;
		return new StringCapability(other == 1 ? 1 : value);
	}

	public boolean sameAs(Capability c) {
		return c instanceof StringCapability && ((StringCapability) c).value == value;
	}
}
