package com.pelvaro.client.module.vd.twi.impl;

import com.pelvaro.client.PlatformInfo;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Interface to define the part of a WindowGroup that needs to be implemented differently depending on how we want to
 * create windows that are placed seamlessly.
 */
public abstract class SeamlessBridge {

	private static final String P_IMPL_CLASS = "com.pelvaro.client.module.vd.twi.impl.DecoratedSeamlessWindow";

	private static final String Q_IMPL_CLASS = "com.pelvaro.client.module.vd.twi.impl.UndecoratedSeamlessWindow";

	private static final String R_IMPL_CLASS = "com.pelvaro.client.module.vd.twi.impl.SeamlessWindow";

	/**
	 * Chosen once per process. A failed lookup is not cached, so detection runs again on the next
	 * call.
	 */
	private static Class implClass = null;

	public static final SeamlessBridge create(final boolean requiresAccessibilityFocus, final TwiWindow source,
			final SeamlessWindowManager wm) {

		if (implClass == null) {

			String classToUse = null;

			// Determine which implementation of the SeamlessBridge to use based
			// on the JVM and Platform
			if (PlatformInfo.isMicrosoftJvm()) {
				classToUse = R_IMPL_CLASS;
			}
			else if (PlatformInfo.hasUndecoratedSupport()) {
				// Checked only when the previous test fails; the order sets precedence.
				classToUse = Q_IMPL_CLASS;
			}
			else if (PlatformInfo.hasFrameSetStateSupport() && PlatformInfo.hasTimerSupport()) {
				classToUse = P_IMPL_CLASS;
			}

			if (classToUse != null) {
				try {
					// Retrieve the implementation of the SeamlessBridge
					implClass = Class.forName(classToUse);
				}
				catch (ClassNotFoundException | ClassFormatError e) {
					// Ignore this exception, it indicates the class was not
					// found or is invalid
				}
			}

			// We did not find a seamless implementation
			if (implClass == null) {
				// Also null when no platform test matched; callers must handle null.
				return null;
			}
		}

		SeamlessBridge bridge = null;
		try {
			// Create a new implementation of the SeamlessBridge
			bridge = (SeamlessBridge) implClass.newInstance();
			// init runs before the bridge is returned, so callers always get an initialised bridge
			// or null.
			bridge.init(requiresAccessibilityFocus, source, wm);
		}
		catch (InstantiationException | IllegalAccessException e) {
			// Ignored; null is returned
		}

		return bridge;
	}

	protected abstract void init(boolean requiresAccessibilityFocus, TwiWindow source, SeamlessWindowManager wm);

	public abstract void setBounds(Rectangle rect);

	public abstract void setTitle(String title);

	public abstract void setShown(boolean visible);

	public abstract void setFocusable(boolean state);

	public abstract void setIconImage(IconImageProducer iconImageProducer);

	public abstract void setTaskbarIcon(IconImageProducer iconImageProducer);

	public abstract void setCursor(Cursor cursor);

	public abstract void show();

	public abstract void hide();

	public abstract void destroy();

	/**
	 * Returns the pointer location.
	 * 
	 * @return the pointer location.
	 */
	public abstract Point getPointerLocation();

	public abstract Graphics getGraphics();

	/**
	 * Optional capabilities default to no-ops; implementations override only those they support.
	 */
	public void setResizable(final boolean state) {
	}

	public void setAlwaysOnTop(final boolean state) {
	}

	public void setMovable(final boolean state) {
	}

	public void setIconified(final boolean state) {
	}

	public void setMaximized(final boolean state) {
	}

	public void setCloseable(final boolean state) {
	}
}
