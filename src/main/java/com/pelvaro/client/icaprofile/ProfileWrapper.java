/*
 * Forwards every profile read and write to a wrapped IcaProfileWriter, so a subclass can override
 * only the calls it needs. The typed getters are final and built on getString and
 * getStringWithDefault, so overriding those two string methods also changes every long, int and
 * boolean result. restrictTo is the one method that does not forward, and it returns null.
 */
package com.pelvaro.client.icaprofile;

import com.pelvaro.client.StringUtils;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A wrapper for IcaProfileWriters that is intended to be extended.
 */

public abstract class ProfileWrapper implements IcaProfileWriter {

    private IcaProfileWriter delegate;

    public ProfileWrapper(IcaProfileWriter delegate) {
        // A null delegate is rejected here, so the forwarding methods need no null check of their
        // own.
        if (delegate == null) {
            throw new IllegalArgumentException();
        }
        this.delegate = delegate;
    }

    public void save() {
        this.delegate.save();
    }

    public void setString(String name, String value) {
        this.delegate.setString(name, value);
    }

    public void setStringInSection(String section, String subSection, String key, String value, boolean internal) {
        this.delegate.setStringInSection(section, subSection, key, value, internal);
    }

    public void removeKey(String name) {
        this.delegate.removeKey(name);
    }

    public void setBooleanInSection(String section, String subSection, String key, boolean value) {
        this.delegate.setBooleanInSection(section, subSection, key, value);
    }

    public String[] getValues(String pattern, String sub) {
        return this.delegate.getValues(pattern, sub);
    }

    public boolean hasSection(String section) {
        return this.delegate.hasSection(section);
    }

    public boolean hasValue(String section, String subSection, String key) {
        return this.delegate.hasValue(section, subSection, key);
    }

    public String getString(String name, String defaultValue) {
        return this.delegate.getString(name, defaultValue);
    }

    public String getStringWithDefault(String section, String subSection, String key, String defaultValue) {
        return this.delegate.getStringWithDefault(section, subSection, key, defaultValue);
    }

    public final long getLong(String key, int radix, long def) {
        String str = getString(key, null);
        // A missing key returns def at once; a present value is parsed in the given radix, with
        // def passed to the parser for text that does not parse.
        return str == null ? def : StringUtils.parseLong(str, radix, def);
    }

    public final long getLongInSection(String section, String subSection, String key, int radix, long def) {
        // Passing null as the default is what lets a missing key be told apart from a stored one,
        // so def is applied only here.
        String str = getStringWithDefault(section, subSection, key, null);
        return str == null ? def : StringUtils.parseLong(str, radix, def);
    }

    public final int getInt(String key, int radix, int def) {
        // The long result is narrowed by a cast that keeps only its low 32 bits: a stored
        // 4294967297 reads as 1.
        return (int) getLong(key, radix, def);
    }

    public final int getIntInSection(String section, String subSection, String key, int radix, int def) {
        return (int) getLongInSection(section, subSection, key, radix, def);
    }

    public final boolean getBoolean(String key, boolean def) {
        String str = getString(key, null);
        // As with the numeric getters, an absent key returns def without calling the parser.
        return str == null ? def : StringUtils.parseBoolean(str, def);
    }

    public final boolean getBooleanInSection(String section, String subSection, String key, boolean def) {
        String str = getStringWithDefault(section, subSection, key, null);
        return str == null ? def : StringUtils.parseBoolean(str, def);
    }

    public final Boolean findBoolean(String key) {
        // Unlike getBoolean there is no default: the raw string, possibly null, goes straight to
        // parseBooleanObject.
        return StringUtils.parseBooleanObject(getString(key, null));
    }

    public final Boolean findBooleanInSection(String section, String subSection, String key) {
        return StringUtils.parseBooleanObject(getStringWithDefault(section, subSection, key, null));
    }

    public String getRawValue(String section, String key) {
        return this.delegate.getRawValue(section, key);
    }

    public void removeSection(String root) {
        this.delegate.removeSection(root);
    }

    public IcaProfileWriter restrictTo(String[] profileNames) {
        // Does not reach the delegate; callers get null from any wrapper that does not override
        // this.
        return null;
    }

    public OutputStream openOutputStream(String fileName) {
        return this.delegate.openOutputStream(fileName);
    }

    public InputStream openInputStream(String fileName) {
        return this.delegate.openInputStream(fileName);
    }

}
