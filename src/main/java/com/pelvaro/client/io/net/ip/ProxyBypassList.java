/*
 * Decides whether a "host:port" string matches a pattern of hosts that should not be proxied. The
 * pattern may be one entry or several separated by semicolons or commas. Each entry is tried as an
 * exact match, a prefix, a wildcard pattern and a suffix against the lowercased, trimmed target.
 */
package com.pelvaro.client.io.net.ip;

import java.util.StringTokenizer;

public class ProxyBypassList {

	private String pattern;

	public ProxyBypassList(String dontUseProxyList) {

		pattern = dontUseProxyList;
	}

	public boolean matches(String server) {

		// The server string must contain a colon. Everything before the first colon is the host
		// and the rest is the port.
		String host = server.substring(0, server.indexOf(":")).toLowerCase()
				.trim();
		String port = server.substring(server.indexOf(":") + 1).toLowerCase()
				.trim();
		String dontUse;
		boolean found = false;

		// Check for no value or value of '<local>' which matches any
		// undotted host name
		if (pattern != null && pattern.length() != 0) {
			// A '>' after the first character, as in "<local>", matches any host without a dot,
			// such as "intranet" but not "intranet.lan".
			if (pattern.indexOf(">") > 0 && host.indexOf(".") == -1)
				return true;
		} else
			return false;

		// Check for multiple values (separated by , or ;)
		int matched = -1;
		// Semicolons win: when one appears after the first character, the pattern is split on ';'
		// only, otherwise on ','.
		if (pattern.indexOf(";") > 0 || pattern.indexOf(",") > 0) {
			StringTokenizer tokenizer = null;
			if (pattern.indexOf(";") > 0) {
				tokenizer = new StringTokenizer(pattern, ";");
			} else {
				tokenizer = new StringTokenizer(pattern, ",");
			}
			String dontUseList[] = new String[tokenizer.countTokens()];
			int cntr = 0;
			while (tokenizer.hasMoreTokens())
				dontUseList[cntr++] = tokenizer.nextToken();

			int i = 0;
			for (i = 0; i < dontUseList.length; i++) {
				dontUse = dontUseList[i].toLowerCase().trim();
				String server_tobetested = (dontUse.indexOf(":") == -1) ? host
						: host + ":" + port;

				if (matchesExact(dontUse, server_tobetested)
						|| matchesPrefix(dontUse, server_tobetested))
					return true;

				if (dontUse.indexOf("*") >= 0
						&& matchesWildcard(dontUse, server_tobetested))
					return true;

				if (matchesSuffix(dontUse, server_tobetested))
					return true;
			}
			return false; // since there are multiple entries, we cannot
							// continue execution. So return here.
		}

		// A single-entry pattern is tried in the same order, but without lowercasing or trimming.
		String server_tobetested = (pattern.indexOf(":") == -1) ? host : host
				+ ":" + port;
		boolean result = matchesExact(pattern, server_tobetested);
		if (!result)
			result = matchesPrefix(pattern, server_tobetested);
		if (!result && pattern.indexOf("*") >= 0)
			result = matchesWildcard(pattern, server_tobetested);
		if (!result)
			result = matchesSuffix(pattern, server_tobetested);
		return result;
	}

	private boolean matchesExact(String pattern, String validate) {
		return validate.equals(pattern);

	}

	private boolean matchesPrefix(String pattern, String validate) {
		return validate.startsWith(pattern);
	}

	private boolean matchesWildcard(String pattern, String validate) {

		/** 1. A single leading * matches on the suffix */
		if (pattern.lastIndexOf("*") == 0) {
			return validate.endsWith(pattern.substring(1));
		}
		boolean multiMatches = false;

		/** 2. Several wildcards with a trailing *: drop the trailing one **/
		if (((pattern.lastIndexOf("*") != pattern.indexOf("*")) && (pattern
				.lastIndexOf("*") == pattern.trim().length() - 1))) {

			pattern = pattern.substring(0, pattern.length() - 1);
			multiMatches = true;
		}
		if (pattern.indexOf("*") == pattern.trim().length() - 1)
			return validate.startsWith(pattern.substring(0, pattern
					.indexOf("*")));

		// Otherwise every star-separated piece must appear somewhere in the value. Unless a
		// trailing star was dropped, the last piece must also end it, so "a*b" matches "axb" but
		// not "axbc".
		StringTokenizer tokenizer = new StringTokenizer(pattern, "*");
		int numWords = tokenizer.countTokens();
		int cntr = 0;
		boolean result = true;
		while (tokenizer.hasMoreTokens()) {
			cntr++;
			String token = tokenizer.nextToken();
			if (validate.indexOf(token) == -1) {
				result = false;
				break;
			} else if (multiMatches == false && numWords > 1
					&& cntr == numWords) {
				if (!validate.endsWith(token)) {
					result = false;
					break;
				}
			}

		}
		return result;
	}

	private boolean matchesSuffix(String pattern, String validate) {
		return validate.endsWith(pattern);
	}

}
