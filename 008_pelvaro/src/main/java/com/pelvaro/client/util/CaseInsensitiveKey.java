/*
 * Wraps a string as a key that hashes and compares by its root-locale upper-case form, while
 * toString returns the text as given.
 */
package com.pelvaro.client.util;

import java.util.Locale;

public
class CaseInsensitiveKey implements Cloneable
{
	private final String name;
	private final String upperName;

	public CaseInsensitiveKey(String name)
	{
		this.name = name;
		// Interning gives equal upper-case forms one shared instance, which lets equals compare
		// two keys with ==.
		this.upperName = name.toUpperCase(Locale.ROOT).intern();
	}

	public String toString()
	{
		return name.toString();
	}

	public int hashCode()
	{
		return upperName.hashCode();
	}

	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		else if (obj instanceof CaseInsensitiveKey)
		{
			return this.upperName == ((CaseInsensitiveKey)obj).upperName;
		}
		else if (obj instanceof String)
		{
			return ((String)obj).equalsIgnoreCase(upperName);
		}
		else
		{
			return false;
		}
	}

}
