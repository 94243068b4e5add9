package com.pelvaro.client.capability;

/**
 * Mouse Capability Set implementation. No additional data.
 * 
 */
public class MouseCapability extends SimpleCapability {
	/**
	 * Generate a mouse capability object.
	 */
	public MouseCapability() {
		super();
		this.type = TYPE_MOUSE;
	}
	
	/**
	 * Generate a mouse capability object from a byte array.
	 * This construtor is generally called during processing
	 * of a demand active PDU coming from a client.
	 *
	 * @param data array containing serialized capabilities
	 * @param offset byte offset at which to interpret the beginning 
	 * of this capability in the given array
	 */
	public MouseCapability(byte[] data, int offset) {
		// The serialized form has no payload, so the array is ignored.
		this();
	}
}
