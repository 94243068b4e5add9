package com.pelvaro.client.capability;

/**
 * Farm channel capability 1: the version (2 bytes); the lower one is taken.
 */
public class ClientVersionCapability extends Capability {
	private int value;

	public ClientVersionCapability() {
		this(1);
	}

	public ClientVersionCapability(int value) {
		type = 1;
		this.value = value;
	}

	public int getLength() {
		return 6;
	}

	public byte[] toBytes() {
		return new byte[] {6, 0, 1, 0, (byte) value, (byte) (value >> 8)};
	}

	public int getType() {
		return type;
	}

	public Capability merge(Capability c) {
		return c instanceof ClientVersionCapability ? new ClientVersionCapability(Math.min(value, ((ClientVersionCapability) c).value)) : null;
	}

	public boolean sameAs(Capability c) {
		return c instanceof ClientVersionCapability && ((ClientVersionCapability) c).value == value;
	}
}
