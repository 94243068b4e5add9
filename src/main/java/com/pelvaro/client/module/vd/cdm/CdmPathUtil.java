package com.pelvaro.client.module.vd.cdm;

import java.io.File;
import java.io.IOException;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.StringTokenizer;
import com.pelvaro.client.PlatformInfo;

/**
 * Exposes path related utility functions.
 */
public class CdmPathUtil {

	private static final String SEPARATORS = "\\/";

	private CdmPathUtil() {
	}

	/**
	 * Returns the canonical pathname string of this abstract pathname. Calls
	 * java.io.File.getCanonicalPath() to get the canonical path.
	 * 
	 * @param path
	 *            the pathname string to return the normalized form of.
	 * @return A canonical, absolute path-name string, or null if the path is
	 *         not a directory
	 */
	public static String canonicalDir(String path) {
		if (path == null) {
			return null;
		}

		// The trailing separator is added so the path is treated as a directory name before it is
		// canonicalized.
		if (!path.endsWith(File.separator)) {
			path = path + File.separator;
		}

		String dir;
		File dirFile = new File(path);

		try { // Get the path from the file.
			dir = dirFile.getCanonicalPath();
			// Checked after canonicalization; when getCanonicalPath throws, the absolute path is
			// returned without this check.
			if (!dirFile.isDirectory()) {
				return null;
			}
		} catch (IOException ex) {
			// If an error occurrs, fall back to the absolute path.
			dir = dirFile.getAbsolutePath();
		}

		if (!dir.endsWith(File.separator)) {
			dir = dir + File.separator;
		}

		return normalizeDrive(dir);
	}

	private static String normalizeDrive(String dir) {
		if (dir == null) {
			return null;
		}

		// Normalize an initial drive letter returned by the OS to uppercase.

		if (PlatformInfo.isWindowsOrOs2() && dir.length() >= 3) {
			// Only a "x:\" prefix is changed, e.g. "c:\work\" becomes "C:\work\".
			if (dir.charAt(1) == ':' && dir.charAt(2) == '\\') {
				dir = new StringBuffer().append(
						dir.substring(0, 1).toUpperCase()).append(
						dir.substring(1)).toString();
			}
		}

		return dir;
	}

	/**
	 * Expects at least 3 characters whose first 3 are a drive prefix like "C:\". Shorter input
	 * throws. Both separators are accepted, and the result always uses backslashes, e.g.
	 * "C:\a/./b/../c\" gives "C:\a\c\".
	 */
	static String normalizePath(String path) {
		if (path.length() == 3) {
			// path is just a drive identifier like "C:\"
			return path;
		}
		boolean endSeparator = (SEPARATORS.indexOf(path
				.charAt(path.length() - 1)) != -1) ? true : false;

		String prefix = path.substring(0, 3);

		StringTokenizer tokens = new StringTokenizer(path.substring(3),
				SEPARATORS);

		String result = null;
		Stack stack = new Stack();

		try {
			while (tokens.hasMoreElements()) {
				String token = tokens.nextToken();
				if (token.equals("..")) {
					// A ".." with nothing left to remove empties the stack and makes the method
					// return null.
					stack.pop();
				} else if (token.equals(".")) {
					continue;
				} else {
					stack.push(token);
				}
			}
		} catch (EmptyStackException ex) {
			// path is going into disallowed territory
			return null;
		}

		// Popping yields the last component first, so each one is prepended to rebuild the
		// original order.
		while (!stack.empty()) {
			String elem = (String) stack.pop();

			result = new StringBuffer().append(elem).append(
					(result != null) ? (new StringBuffer().append("\\").append(
							result).toString()) : "").toString();
		}

		path = new StringBuffer().append(prefix).append(
				(result != null) ? result : "").toString();

		result = new StringBuffer().append(path)
				.append(endSeparator ? "\\" : "").toString();

		return result;
	}

}
