package com.pelvaro.client.module.vd.cdm;

import java.io.File;

/**
 * A quick and dirty file filter for working with wildcard creation requests.
 * You pass the name that's in the CDM call, and then you can ask it stuff.
 * If it's not something simple like a file deletion or a directory create or
 * something, you can use it as a {@link java.io.FilenameFilter} to test for
 * complicated cases that are too hard to handle easily.
 */
public class PathUtil implements java.io.FilenameFilter {
	String prefixName;
	String exactName;
	String pattern;

	/**
	 * Derive a path matcher for <code>actupath</code>.
	 * @param actupath requested path; only its name is used
	 */
	PathUtil(java.io.File actupath) {
		this(actupath.getName());
	}

	private PathUtil(String name) {
		// The prefix ends at the first '?' or '*', whichever comes first. So "ab*c?d" and
		// "ab?c*d" give "ab". A leading wildcard gives an empty prefix that accepts every name.
		if (name.indexOf('?') >= 0 || name.indexOf('*') >= 0) {
			int wdz = name.indexOf('?');
			int star = name.indexOf('*');
			if (wdz < 0 || (star >= 0 && star < wdz)) {
				wdz = star;
			}
			prefixName = name.substring(0, wdz);
		} else {
			exactName = name;
		}
	}

	/**
	 * As a FilenameFilter, our callback (the one and only).
	 */
	public boolean accept(File parent, String name) {
		// Exact names and prefixes match ignoring case.
		if (exactName != null) {
			if (exactName.equalsIgnoreCase(name)) {
				return true;
			}
			return false;
		} else if (prefixName != null) {
			if (name.regionMatches(true, 0, prefixName, 0, prefixName.length())) {
				return true;
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Test for whether the file name passed in the constructor is a
	 * wildcard request.  A request containing * or ? counts, even though
	 * <em>technically</em> * or ?.? requests should not be modeled with
	 * prefix matching--there are too many special cases.
	 * @return true if a wildcard was used, otherwise false
	 */
	boolean isPrefixMatch() {
		// True whenever the name contained '?' or '*'.
		return prefixName != null ? true : false;
	}
}
