package com.pelvaro.client.util;

// A mutable integer holder; equality and hash code follow the current value.
public class MutableInt {
	private int value;
	public MutableInt(int initialValue) {
		value = initialValue;
	}
	public int getValue() {
		return value;
	}
	public void setValue(int nvalue) {
		value = nvalue;
	}
	/**
	 * Hash and equality both follow the mutable value, so changing it while the holder is a hash
	 * key strands the entry.
	 */
	public int hashCode() {
		return value;
	}
	public boolean equals(Object o) {
		if(o instanceof MutableInt)
			return ((MutableInt)o).value == value;
		else
			return false;
	}
	/**
	 * Prints the value in hex with no prefix, e.g. 255 gives "ff".
	 */
	public String toString() {
		return Integer.toHexString(value);
	}
}
