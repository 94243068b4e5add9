package com.pelvaro.client.capability;

/**
 * Farm channel capability 5: a timeout (2 bytes); the shorter one is taken.
 */
public class TimeoutCapability extends Capability {
	private int value;

	public TimeoutCapability(int value) {
		type = 5;
		this.value = value;
	}

	public int getLength() {
		return 6;
	}

	public byte[] toBytes() {
		return new byte[] {6, 0, 5, 0, (byte) value, (byte) (value >> 8)};
	}

	public int getType() {
		return type;
	}

	public Capability merge(Capability c) {
		if (!(c instanceof TimeoutCapability)) return null;
		int other = ((TimeoutCapability) c).value;
		return new TimeoutCapability(Math.min(value, other));
	}

	public boolean sameAs(Capability c) {
		return c instanceof TimeoutCapability && ((TimeoutCapability) c).value == value;
	}
}
