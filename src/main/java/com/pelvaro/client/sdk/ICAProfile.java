package com.pelvaro.client.sdk;

/** The session's settings as a third-party channel reads them: profile, section, key. */
public interface ICAProfile {

	String getStringProperty(String profile, String section, String key, String defaultValue);

	int getIntProperty(String profile, String section, String key, int radix, int defaultValue);
}
