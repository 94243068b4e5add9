/*
 * Wraps another Profile and passes every storage, lookup, text and stream call straight to it,
 * while the typed getters are final and built here on top of getValue and getEntry. Because those
 * getters call this object's getValue and getEntry rather than the delegate's, a subclass that
 * overrides either lookup also changes what getLong, getInt, getBoolean and getBooleanOrNull
 * return. The delegate is fixed at construction and cannot be null.
 */
package com.pelvaro.client.icaprofile;

import com.pelvaro.client.ProxyUtils;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A Profile that delegates to another.
 * 
 */
public abstract class ForwardingProfile implements Profile {
	/**
	 * Target of every forwarded call; set once by the constructor and never null afterwards.
	 */
	private Profile delegate;

	/**
	 * Rejects a null delegate up front so no forwarded call can fail later on a missing target.
	 */
	public ForwardingProfile(Profile delegate) {
		if (delegate == null) {
			throw new IllegalArgumentException();
		}
		this.delegate = delegate;
	}

	public void save() {
		this.delegate.save();
	}

	public void setValue(String key, String value) {
		this.delegate.setValue(key, value);
	}

	public void putValue(String key, String subkey, String valueKey,
			String value, boolean persistent) {
		this.delegate.putValue(key, subkey, valueKey, value, persistent);
	}

	public void removeValue(String key) {
		this.delegate.removeValue(key);
	}

	public void deleteValue(String key, String subkey, String valueKey,
			boolean persistent) {
		this.delegate.deleteValue(key, subkey, valueKey, persistent);
	}

	public String[] getKeys(String keyName, String value) {
		return this.delegate.getKeys(keyName, value);
	}

	public boolean hasValue(String key) {
		return this.delegate.hasValue(key);
	}

	public boolean hasEntry(String key, String subkey, String valueKey) {
		return this.delegate.hasEntry(key, subkey, valueKey);
	}

	public String getValue(String key, String defaultValue) {
		return this.delegate.getValue(key, defaultValue);
	}

	public String getEntry(String key, String subkey, String valueKey,
			String defaultValue) {
		return this.delegate.getEntry(key, subkey, valueKey, defaultValue);
	}

	/**
	 * A missing value returns defaultValue without parsing; text that is present goes to
	 * ProxyUtils.parseLong with the same default.
	 */
	public final long getLong(String key, int radix, long defaultValue) {
		String s = getValue(key, null);
		return (s == null) ? defaultValue
				: ProxyUtils.parseLong(s, radix, defaultValue);
	}

	public final long getLong(String key, String subkey, String valueKey,
			int radix, long defaultValue) {
		String s = getEntry(key, subkey, valueKey, null);
		return (s == null) ? defaultValue
				: ProxyUtils.parseLong(s, radix, defaultValue);
	}

	/**
	 * Narrows the long by a plain cast, so a stored number outside int range wraps, e.g.
	 * 4294967297 becomes 1.
	 */
	public final int getInt(String key, int radix, int defaultValue) {
		return (int) getLong(key, radix, (long) defaultValue);
	}

	public final int getInt(String key, String subkey, String id,
			int radix, int defaultValue) {
		return (int) getLong(key, subkey, id, radix, (long) defaultValue);
	}

	public final boolean getBoolean(String key, boolean defaultValue) {
		String s = getValue(key, null);
		return (s == null) ? defaultValue : ProxyUtils.parseBoolean(s,
				defaultValue);
	}

	public final boolean getBoolean(String key, String subkey,
			String valueKey, boolean defaultValue) {
		String s = getEntry(key, subkey, valueKey, null);
		return (s == null) ? defaultValue : ProxyUtils.parseBoolean(s,
				defaultValue);
	}

	/**
	 * Unlike getBoolean, a missing value is not short-circuited here: null is handed to
	 * ProxyUtils.toBooleanOrNull as is.
	 */
	public final Boolean getBooleanOrNull(String key) {
		return ProxyUtils.toBooleanOrNull(getValue(key, null));
	}

	public final Boolean getBooleanOrNull(String key, String subkey,
			String valueKey) {
		return ProxyUtils.toBooleanOrNull(getEntry(key, subkey, valueKey, null));
	}

	public String getText(String section, String resource) {
		return this.delegate.getText(section, resource);
	}

	public void clear(String key) {
		this.delegate.clear(key);
	}

	public OutputStream openOutput(String resource) {
		return this.delegate.openOutput(resource);
	}

	public InputStream openInput(String resource) {
		return this.delegate.openInput(resource);
	}
}
