/*
 * Wraps a string so that equality and hashing ignore case, while toString still returns the
 * original text. Both rely on one upper-cased key that the constructor computes once.
 */
package com.pelvaro.client.util;

import java.util.Locale;

/**
 * An immutable class containing a string and relative equals function that ignores case.
 */
public class CaseInsensitiveString implements Cloneable {

    private final String value;
    private final String normalizedKey;

    public CaseInsensitiveString(String s) {
        value = s;
        // Locale.ROOT keeps the key independent of the default locale, and interning lets equals
        // compare keys by reference, so "abc" and "ABC" share one key instance.
        normalizedKey = s.toUpperCase(Locale.ROOT).intern();
    }

    public String toString() {
        return value.toString();
    }

    public int hashCode() {
        return normalizedKey.hashCode();
    }

    public boolean equals(Object object) {
        if (object == this)
            return true;

        if (object instanceof CaseInsensitiveString) {
            return normalizedKey == ((CaseInsensitiveString) object).normalizedKey;
        } else if (object instanceof String) {
            return ((String) object).equalsIgnoreCase(normalizedKey);
        }

        return false;
    }
}
