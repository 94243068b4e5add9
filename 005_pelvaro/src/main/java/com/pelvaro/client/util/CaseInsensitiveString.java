package com.pelvaro.client.util;

/**
 *	A case-insensitive wrapper for <code>Strings</code>.
 *	<code>CaseInsensitiveStrings</code> are especially useful as <em>keys</em> in
 *	hashtables that require string matching in a case-insensitive manner.<p> 
 */

public class CaseInsensitiveString implements Cloneable {

	private final String text;
	private final String upperKey;

	public CaseInsensitiveString(String s) {
		text = s;
		// The upper-case form is interned, so equal keys are the same object and equals can
		// compare them with !=.
		upperKey = text.toUpperCase().intern();
	}

	public String toString() {
		return text.toString();
	}

	public int hashCode() {
		return upperKey.hashCode();
	}

	public boolean equals(Object o) {

		if (o == this) return true;		// same object identity

		if (o instanceof CaseInsensitiveString) {
			if (upperKey != ((CaseInsensitiveString)o).upperKey) {
				return false;
			}
		} else if (o instanceof String) {
			// A plain String matches ignoring case; the reverse comparison, String.equals, does
			// not, so the relation is not symmetric.
			return ((String)o).equalsIgnoreCase(upperKey);
		} else {
			return false;
		}

		return true;
	}

}
