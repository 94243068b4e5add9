/*
 * Four identity-compared field kinds; the private constructor allows no others.
 */
package com.pelvaro.client.module.vd;

public class FieldType {

	public static final FieldType TYPE_AND = new FieldType();
	public static final FieldType TYPE_MIN = new FieldType();
	public static final FieldType TYPE_BOOL = new FieldType();
	public static final FieldType TYPE_NONE_KIND = new FieldType();

	private FieldType() {
	}
}
