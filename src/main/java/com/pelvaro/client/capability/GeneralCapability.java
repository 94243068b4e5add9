package com.pelvaro.client.capability;

/**
 * General Capability Set implementation. Limited capabilities with no data.
 */
public final class GeneralCapability extends SimpleCapability {
	public GeneralCapability() {
		super();
		this.type = TYPE_GENERAL;
	}

	public GeneralCapability(byte[] data, int offset) {
		// No payload is read.
		this();
	}
}
