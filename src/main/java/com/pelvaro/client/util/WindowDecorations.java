package com.pelvaro.client.util;

import com.pelvaro.client.PlatformInfo;
import java.awt.Frame;

/**
 * Provides access to an implementation of undecorating support for Frames, if available in the JVM.
 */
public final class WindowDecorations {
	
	private static final DecorationSupport implementation;
	
	static {
		DecorationSupport impl = null;
		String className = null;
		// The first matching check wins. If neither matches, no class is loaded and the empty
		// implementation is used.
		if (PlatformInfo.isMicrosoftJvm()) {
			className = "com.pelvaro.client.util.k";

		} else if (PlatformInfo.hasUndecoratedSupport()) {
			className = "com.pelvaro.client.util.j";
		}
		if (className != null) {
			// Loading by name means the class is only touched when its platform check passed. Each
			// listed failure silently falls back to NullDecorationSupport.
			try {
				Class clazz = Class.forName(className);
				impl = (DecorationSupport)clazz.newInstance();
			
			} catch (ClassNotFoundException cnfe) {
			} catch (ClassFormatError cfe) {
			} catch (InstantiationException ie) {
			} catch (IllegalAccessException iae) {
			}

		}
		if (impl == null) {
			impl = new NullDecorationSupport();
		}

		// Chosen once when the class initialises, and never null.
		implementation = impl;
	}

	private WindowDecorations() {
	}

	/**
	 * @return whether we can set undecorated Frames.
	 */
	public static boolean isUndecoratedSupported() {
		return implementation.isUndecoratedSupported();
	}

	/**
	 * Adds or removes the borders of a Frame (title bar, minimize/maximize/close buttons, etc.)
	 * using the implementation available for this JVM.
	 * 
	 * @param frame The Frame that will have its borders added or removed.
	 * @param undecorated false to remove the borders, true to keep or restore them
	 */
	public static void setUndecorated(Frame frame, boolean undecorated) {
		// Delegate to the configured implementation
		implementation.setUndecorated(frame, undecorated);
	}
}
