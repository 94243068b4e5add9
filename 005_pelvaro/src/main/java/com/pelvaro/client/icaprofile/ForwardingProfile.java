/*
 * Wraps another ProfileStore and passes most calls straight through to it, so that a decorator can
 * subclass this and override only the methods it needs to change. The constructor takes the
 * wrapped store and rejects null. The long, int and boolean getters are final and built on this
 * class's own getString methods, so whatever getString returns, including an overridden version,
 * decides their results.
 */
package com.pelvaro.client.icaprofile;

import com.pelvaro.client.ImageLoader;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A ProfileStore implementation that forwards all function invocations
 * to a delegate.  Extend this class to make it easier to write
 * decorators.
 */
public abstract class ForwardingProfile implements ProfileStore {
	/**
	 * Wrapped store; assigned once in the constructor and never null afterwards, so forwarding
	 * methods skip null checks.
	 */
	private ProfileStore delegate;

	/**
	 * Forward all methods to the specified delegate object. 
	 * @param delegateRef  target ProfileStore object
	 */
	public ForwardingProfile(ProfileStore delegateRef) {
		// Failing here, at construction, keeps a null delegate from surfacing later as an error
		// inside an unrelated forwarded call.
		if (delegateRef == null) {
			throw new NullPointerException();
		}
		delegate = delegateRef;
	}

	public void clear() {
		delegate.clear();
	}


	public void setProperty(String section, String key) {
		delegate.setProperty(section, key);
	}


	public void setProperty(String profileName, String sectionName,
			String key, String value, boolean persistent) {
		delegate.setProperty(profileName, sectionName, key, value, persistent);
	}


	public void removeProperty(String section) {
		delegate.removeProperty(section);
	}


	public void removeProperty(String profileName, String sectionName, String key,
			boolean persistent) {
		delegate.removeProperty(profileName, sectionName, key, persistent);
	}


	public String[] getKeys(String profileName, String section) {
		return delegate.getKeys(profileName, section);
	}


	public boolean hasProperty(String section) {
		return delegate.hasProperty(section);
	}


	public boolean hasProperty(String profileName, String sectionName, String key) {
		return delegate.hasProperty(profileName, sectionName, key);
	}


	public String getString(String section, String defValue) {
		return delegate.getString(section, defValue);
	}


	public String getString(String profileName, String sectionName, String key,
			String defValue) {
		return delegate.getString(profileName, sectionName, key, defValue);
	}


	public final long getLong(String section, int radix, long defValue) {
		// Calls this getString rather than the delegate, so an override in a subclass also feeds
		// this getter; passing null as the default separates a missing key from stored text, and
		// only stored text is parsed.
		String s = getString(section, null);
		if (s == null) {
			return defValue;
		}
		return ImageLoader.parseLong(s, radix, defValue);
	}


	public final long getLong(String profileName, String sectionName, String key,
			int radix, long defValue) {
		String s = getString(profileName, sectionName, key, null);
		if (s == null) {
			return defValue;
		}
		return ImageLoader.parseLong(s, radix, defValue);
	}


	public final int getInt(String section, int radix, int defValue) {
		// The cast keeps only the low 32 bits of the long, so a stored 4294967297 (2^32 + 1) comes
		// back as 1.
		return (int)getLong(section, radix, defValue); 
	}


	public final int getInt(String profileName, String sectionName, String key,
			int radix, int defValue) {
		return (int)getLong(profileName, sectionName, key, radix, defValue);
	}


	public final boolean getBoolean(String section, boolean defValue) {
		// Same missing-key check as getLong: defValue is returned without parsing when getString
		// yields null.
		String s = getString(section, null);
		if (s == null) {
			return defValue;
		}
		return ImageLoader.parseBoolean(s, defValue);
	}


	public final boolean getBoolean(String profileName, String sectionName,
			String key, boolean defValue) {
		String s = getString(profileName, sectionName, key, null);
		if (s == null) {
			return defValue;
		}
		return ImageLoader.parseBoolean(s, defValue);
	}


	public ProfileStore restrictTo(String[] profileNames) {
		return null;
	}


	public String getRawValue(String host, String walkFrom) {
		return delegate.getRawValue(host, walkFrom);
	}


	public void removeSection(String hostName) {
		delegate.removeSection(hostName);
	}


	public OutputStream openOutput(String relativePath) {
		return delegate.openOutput(relativePath);
	}


	public InputStream openInput(String relativePath) {
		return delegate.openInput(relativePath);
	}
}
