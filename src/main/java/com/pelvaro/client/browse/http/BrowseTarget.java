package com.pelvaro.client.browse.http;

import com.pelvaro.client.browse.BrowseOptions;

/**
 * Simple class that holds target information for NFuse browse requests.
 *
 */
class BrowseTarget {
	/** Mode for the initial request. */
	static final int MODE_INITIAL = 0;

	/** Mode for the first retry. */
	static final int MODE_RETRY = 1;

	/** Mode for the fall-back request. */
	static final int MODE_FALLBACK = 2;

	/** Tag for NT OS type. */
	static final String OS_NT = "NT";

	/** Tag for UNIX OS type. */
	static final String OS_UNIX = "UNIX";

	/** Tag for default published app context. */
	static final String DEFAULT_CONTEXT = "ctx1";

	/** Mode of request (MODE_*). Defaults to fallback. */
	private int mode = MODE_FALLBACK;

	/** Primary host name. */
	private String host = null;

	/** Alternate host name. */
	private String altHost = null;

	/** Published app context setting, default "ctx1". */
	private String context = DEFAULT_CONTEXT;

	/** User domain. */
	private String domain = null;

	/** OS type (always "NT" if domain is set, otherwise "UNIX"). */
	private String osType = null;

	/**
	 * Constructor.
	 *
	 * @param request browse request supplying the host and domain
	 */
	BrowseTarget(BrowseOptions request) {
		// The alternate host is always null when the target is built from a BrowseOptions.
		this(request.getUsername(), null, request.getDomain());
	}

	/**
	 * Constructor.
	 *
	 * @param host primary browser host
	 * @param altHost alternate browser host
	 * @param domain domain name
	 */
	BrowseTarget(String host, String altHost, String domain) {
		// Both constructors set the initial mode, so the fallback default on the field never
		// survives construction.
		mode = MODE_INITIAL;
		this.host = host;
		this.altHost = altHost;
		this.domain = domain;

		// The OS tag depends only on whether a domain was given, and an empty domain string still
		// counts as NT.
		osType = (domain != null) ? OS_NT : OS_UNIX;
	}

	/** Return browse mode. */
	int getMode() {
		return mode;
	}

	/** Return target host. */
	String getHost() {
		return host;
	}

	/** Return alternate target host. */
	String getAltHost() {
		return altHost;
	}

	/** Return application context. */
	String getContext() {
		return context;
	}

	/** Return domain. */
	String getDomain() {
		return domain;
	}

	/** Return OS type. */
	String getOsType() {
		return osType;
	}
}
