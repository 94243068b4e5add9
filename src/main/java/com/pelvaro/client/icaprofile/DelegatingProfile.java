package com.pelvaro.client.icaprofile;

/**
 * A writable profile over another profile.  Values set here are kept in
 * memory and are read first; everything else is read from the wrapped
 * profile, which is never written.
 */
public class DelegatingProfile extends LightweightProfile {

	private final IcaProfileReader delegate;

	public DelegatingProfile(IcaProfileReader delegate) {
		this.delegate = delegate;
	}

	/**
	 * @return the wrapped profile
	 */
	public IcaProfileReader getDelegate() {
		return delegate;
	}

	public String[] getValues(String profileName, String sectionName) {
		String[] values = super.getValues(profileName, sectionName);
		return values != null ? values : delegate.getValues(profileName, sectionName);
	}

	public boolean hasSection(String name) {
		return super.hasSection(name) || delegate.hasSection(name);
	}

	public boolean hasValue(String profileName, String sectionName, String key) {
		return super.hasValue(profileName, sectionName, key)
			|| delegate.hasValue(profileName, sectionName, key);
	}

	public String getString(String name, String defaultValue) {
		return super.getString(name, delegate.getString(name, defaultValue));
	}

	public String getStringWithDefault(String profileName, String sectionName, String key,
			String defaultValue) {
		return super.getStringWithDefault(profileName, sectionName, key,
			delegate.getStringWithDefault(profileName, sectionName, key, defaultValue));
	}
}
