/*
 * Serializes capability sets that are only a 4-byte header: length 4, then the type, each as two
 * little-endian bytes with a zero high byte.
 */
package com.pelvaro.client.capability;

/**
 * Base class for capability sets with no features.
 * 
 */
public abstract class SimpleCapability extends Capability {
	public int getLength() {
		return 4;
	}

	public byte[] toBytes() {
		int i = 0;
		byte[] ret = new byte[4];
		ret[i++] = (byte)4;
		ret[i++] = (byte)0;

		ret[i++] = (byte)type;
		ret[i++] = (byte)0;

		return ret;
	}

	public int getType() {
		return type;
	}

	public Capability merge(Capability c) {
		Class myClass = getClass();
		if(!(myClass.isInstance(c)))
			return null;
		else
			try {
				// A subclass without an accessible no-argument constructor makes this return null,
				// as for a mismatched capability.
				return (Capability)(myClass.newInstance());
			} catch(InstantiationException ie) {
				return null;
			} catch(IllegalAccessException iae) {
				return null;
			}
	}

	public boolean sameAs(Capability c) {
		return getClass().isInstance(c) && c.type == type;
	}
}
