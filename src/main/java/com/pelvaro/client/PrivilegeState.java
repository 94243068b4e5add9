/*
 * Records which browser privileges the applet was refused, in static flags that other code reads
 * before attempting guarded work. requestPrivileges asks the PrivilegeManager for each privilege
 * in turn and sets a flag on each refusal, while markAllDenied sets every flag for an applet that
 * does not ask. Flags start false, so until one of these runs every check reports allowed.
 */
package com.pelvaro.client;

import netscape.security.ForbiddenTargetException;
import netscape.security.PrivilegeManager;

public final class PrivilegeState {
	private static boolean fileReadBlocked;
	private static boolean fileAccessLimited;
	private static boolean fileAccessDenied;
	private static boolean connectDenied;
	private static boolean clipboardDenied;
	private static boolean propertyReadDenied;
	private static boolean propertyWriteDenied;
	private static boolean threadAccessDenied;

	private PrivilegeState() {
	}

	// Asks the browser for each privilege and remembers which ones were refused.
	public static void requestPrivileges() {
		try {
			PrivilegeManager.enablePrivilege("UniversalFileAccess");
		} catch (ForbiddenTargetException fte) {
			// Refusing full file access sets both flags and leads to the narrower read request
			// below.
			fileAccessLimited = true;
			fileAccessDenied = true;
		}
		// fileReadBlocked can only become true when full file access was refused.
		if (fileAccessLimited) {
			try {
				PrivilegeManager.enablePrivilege("UniversalFileRead");
			} catch (ForbiddenTargetException fte) {
				fileReadBlocked = true;
			}
		}
		// Each later request is independent, so one refusal does not stop the rest.
		try {
			PrivilegeManager.enablePrivilege("UniversalConnect");
		} catch (ForbiddenTargetException fte) {
			connectDenied = true;
		}
		try {
			PrivilegeManager.enablePrivilege("UniversalPropertyRead");
		} catch (ForbiddenTargetException fte) {
			propertyReadDenied = true;
		}
		try {
			PrivilegeManager.enablePrivilege("UniversalPropertyWrite");
		} catch (ForbiddenTargetException fte) {
			propertyWriteDenied = true;
		}
		try {
			PrivilegeManager.enablePrivilege("UniversalSystemClipboardAccess");
		} catch (ForbiddenTargetException fte) {
			clipboardDenied = true;
		}
		try {
			PrivilegeManager.enablePrivilege("UniversalThreadAccess");
		} catch (ForbiddenTargetException fte) {
			threadAccessDenied = true;
		}
	}

	public static void markAllDenied() {
		// The chained assignment sets all eight flags to true.
		fileReadBlocked =
			fileAccessLimited =
				fileAccessDenied =
					connectDenied =
						clipboardDenied =
							propertyReadDenied =
								propertyWriteDenied =
									threadAccessDenied = true;
	}

	public static boolean isConnectDenied() {
		return connectDenied;
	}

	public static boolean isFileReadBlocked() {
		return fileReadBlocked;
	}

	public static boolean isFileAccessLimited() {
		return fileAccessLimited;
	}

	public static boolean isFileAccessDenied() {
		return fileAccessDenied;
	}

	public static boolean isClipboardDenied() {
		return clipboardDenied;
	}

	public static boolean isPropertyReadDenied() {
		return propertyReadDenied;
	}

	public static boolean isPropertyWriteDenied() {
		return propertyWriteDenied;
	}

	public static boolean isThreadAccessDenied() {
		return threadAccessDenied;
	}
}
