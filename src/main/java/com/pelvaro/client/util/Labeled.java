package com.pelvaro.client.util;

// Gives the human readable string that describes the entity.
public interface Labeled {
	/**
	 * Returns a human readable description of the entity.
	 */
	public String getLabel();
}
