package com.pelvaro.client.capability;

/**
 * Farm channel capability 3: a value (2 bytes) that the logon and the application list use; the
 * other side's value is taken.
 */
public class SessionCapability extends Capability {
	private int value;

	public SessionCapability(int value) {
		type = 3;
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public int getLength() {
		return 6;
	}

	public byte[] toBytes() {
		return new byte[] {6, 0, 3, 0, (byte) value, (byte) (value >> 8)};
	}

	public int getType() {
		return type;
	}

	public Capability merge(Capability c) {
		if (!(c instanceof SessionCapability)) return null;
		int other = ((SessionCapability) c).value;
		return new SessionCapability(other);
	}

	public boolean sameAs(Capability c) {
		return c instanceof SessionCapability && ((SessionCapability) c).value == value;
	}
}
