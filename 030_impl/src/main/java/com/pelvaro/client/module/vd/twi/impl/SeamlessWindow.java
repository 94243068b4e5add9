/*
 * Acts as an abstract seamless-window API and as a factory for its implementation. create chooses
 * an implementation class name from ClientPlatform settings, checking integrated mode first, then
 * undecorated, then frame mode when that is available and enabled. It loads the class reflectively
 * and caches it for every later call. If no mode applies or loading fails, class r is used and
 * also cached in fallbackImplClass. Each window is built through its no-argument constructor and
 * then initialize. The trailing state hooks do nothing unless a subclass overrides them.
 */
package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import com.pelvaro.client.ClientPlatform;

public abstract class SeamlessWindow {

	private static final String frameImplClassName =
		"com.pelvaro.client.module.vd.twi.impl.s";
	private static final String undecoratedImplClassName =
		"com.pelvaro.client.module.vd.twi.impl.t";
	private static final String integratedImplClassName =
		"com.pelvaro.client.module.vd.twi.impl.u";

	/**
	 * Resolved on the first create call; later calls reuse it even if the platform settings
	 * change.
	 */
	private static Class implClass;
	static Class fallbackImplClass;

	public static final SeamlessWindow create(boolean visible, FocusTarget session, Painter filter) {
		if (implClass == null) {
			String className = null;

			if (ClientPlatform.useIntegratedWindows()) {
				className = integratedImplClassName;
			}
			else if (ClientPlatform.useUndecoratedWindows()) {
				className = undecoratedImplClassName;
			}
			else if (ClientPlatform.isFrameWindowModeAvailable() && ClientPlatform.isFrameWindowModeEnabled())
				className = frameImplClassName;

			// A missing class or bad class file leaves implClass null, so the fallback below is
			// taken.
			if (className != null) {
				try {
					implClass = Class.forName(className);
				}
				catch (ClassNotFoundException e) {
					// the default implementation is used instead
				}
				catch (ClassFormatError e) {
					// the default implementation is used instead
				}
			}

			if (implClass == null) {
				implClass = (fallbackImplClass == null)
					? (fallbackImplClass = loadClass("com.pelvaro.client.module.vd.twi.impl.r"))
					: fallbackImplClass;
			}
		}

		// Returns null when the class cannot be instantiated, so callers must handle a null
		// window.
		SeamlessWindow o = null;
		try {
			o = (SeamlessWindow)implClass.newInstance();
			o.initialize(visible, session, filter);
		}
		catch (InstantiationException e) {
			// no window could be created, null is returned
		}
		catch (IllegalAccessException e) {
			// no window could be created, null is returned
		}

		return o;
	}

	/**
	 * Called by create immediately after construction, before the window is returned to the
	 * caller.
	 */
	protected abstract void initialize(boolean visible, FocusTarget session, Painter filter);

	public abstract void setBounds2(Rectangle r);

	public abstract void setTitle2(String title);

	public abstract void setShown(boolean visible);

	public abstract void setWindowVisible(boolean visible);

	public abstract void setIcon(IconImageProducer icon);

	public abstract void clearIcon(IconImageProducer icon);

	public abstract void setCursor2(Cursor cursor);

	public abstract void requestFocus2();

	public abstract void bringToFront();

	public abstract void dispose();

	public abstract Point getLocation2();

	public abstract Graphics getGraphics2();

	/**
	 * Optional hooks: the default bodies ignore the request, for implementations without frame
	 * state.
	 */
	public void setCloseHandled(boolean handled) {
	}

	public void setResizableByUser(boolean b) {
	}

	public void setResizableByState(boolean b) {
	}

	public void setIconified(boolean b) {
	}

	public void setMaximized(boolean b) {
	}

	public void setFullScreen(boolean b) {
	}

	/**
	 * Rethrows a missing class as NoClassDefFoundError, an Error, so create does not catch it and
	 * it propagates to the caller.
	 */
	static Class loadClass(String className) {
		Class c = null;
		try {
			c = Class.forName(className);
		}
		catch (ClassNotFoundException ex) {
			NoClassDefFoundError e = new NoClassDefFoundError(ex.getMessage());
			throw e;
		}
		return c;
	}
}
