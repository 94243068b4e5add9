/*
 * Mutable pair of an object and an int index, using public fields.
 */
package com.pelvaro.client.util;

public final class TaggedObject {
	public Object value;
	public int index;
	
	public TaggedObject(int lindex, Object lvalue) {
		value = lvalue;
		index = lindex;
	}
}
