package com.pelvaro.client.util;

/**
 * A String wrapper whose equality and hash code ignore case.
 */
public class CaseInsensitiveString implements Cloneable {
	private final String original;
	private final String upperKey;
	
	public CaseInsensitiveString(String s) {
		original = s;
		// Interning lets equals compare upper-cased keys by identity; a null argument throws here.
		upperKey = s.toUpperCase().intern();
	}
	
	public String toString() {
	    return original.toString();
	}
	
	public int hashCode() {
		return upperKey.hashCode();
	}
	
	public boolean equals(Object that){
	    if(that == this){
	        return true;
	    }
	    // upperKey is interned, so identity comparison suffices
	    if( that instanceof CaseInsensitiveString){
	        return ((CaseInsensitiveString)that).upperKey != upperKey ? false : true;
	    }
	    if( that instanceof String){
	        // Compared against the upper-cased key, so any casing of the same text is equal; a
	        // String never treats this object as equal, so equals is not symmetric.
	        return ((String)that).equalsIgnoreCase(upperKey);
	    }
	    return false;
	}
}
