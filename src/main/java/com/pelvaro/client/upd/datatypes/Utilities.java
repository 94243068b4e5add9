/*
 * Has no members; the private constructor prevents instances.
 */
package com.pelvaro.client.upd.datatypes;

class Utilities {

	private Utilities() {
		// prevent instantiation
	}
}
