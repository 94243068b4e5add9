package com.pelvaro.client.capability;

/**
 * Offscreen Capability Set implementation.
 * 
 */
public class OffscreenCapability extends SimpleCapability {
	/**
	 * Generate a offscreen bitmap cache capability object.
	 */
	public OffscreenCapability() {
		super();
		this.type = TYPE_OFFSCREEN;
	}
	
	/**
	 * Generate a offscreen bitmap cache capability object from a byte array.
	 * This construtor is generally called during processing
	 * of a demand active PDU coming from a client.
	 *
	 * @param data array containing serialized capabilities
	 * @param offset byte offset at which to interpret the beginning 
	 * of this capability in the given array
	 */
	public OffscreenCapability(byte[] data, int offset) {
		// The serialized form carries no fields beyond the header, so the array is ignored.
		this();
	}
}
