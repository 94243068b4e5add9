/*
 * Builds on r's frame-plus-child window, using input-aware window classes and tracking requested
 * resizable, iconified and maximized state. Requested state is stored in fields. When the window
 * system iconifies or restores the frame, syncState puts back the requested state, either at once
 * or after the session's delay on a shared timer, and the session is asked to minimize or restore.
 * One InputMethodHandler, bound to the child window, listens on both windows.
 */
package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.util.Timer;

import com.pelvaro.client.util.InputMethodHandler;
import com.pelvaro.client.util.WindowTracker;

public class s extends r {

	/**
	 * A single timer shared by all instances runs the delayed state restores.
	 */
	private static Timer deiconifyTimer = new Timer();

	private boolean userResizable;
	private boolean stateResizable;
	private boolean iconified;
	private boolean maximized;

	@Override
	public void initialize(boolean v, FocusTarget session, Painter filter) {
		super.initialize(v, session, filter);

		InputMethodHandler xx = new InputMethodHandler(childWindow);
		childWindow.addInputMethodListener(xx);
		frame.addInputMethodListener(xx);
	}

	/**
	 * Overrides r's window creation; unlike r, neither window is passed through
	 * WindowUtil.configureWindow here.
	 */
	@Override
	protected void createWindows(Painter filter) {
		frame = new InputFrame(this);
		childWindow = new InputPainterWindow(this, frame, filter);

		frame.setResizable(false);
	}

	/**
	 * The frame is resizable when either the user flag or the state flag is set.
	 */
	public void setResizableByUser(boolean b) {
		userResizable = b;
		frame.setResizable(b || stateResizable);
	}

	public void setResizableByState(boolean b) {
		stateResizable = b;
		frame.setResizable(userResizable || b);
	}

	public void setIconified(boolean v) {
		iconified = v;
		frame.setState((iconified) ? Frame.ICONIFIED : Frame.NORMAL);
	}

	public void setMaximized(boolean b) {
		maximized = b;
	}

	/**
	 * A positive delay defers the restore to IconStateTask on the shared timer. Otherwise the
	 * frame state is set at once, and only when it differs, to avoid a redundant state change.
	 */
	private void syncState() {
		// puts the frame back into the requested state, delayed when the session asks for it
		int millis = session.getStateChangeDelay();
		if (millis > 0)
			deiconifyTimer.schedule(new IconStateTask(this), millis);
		else {
			boolean b = (iconified);
			if (frame.getState() != ((b) ? Frame.ICONIFIED : Frame.NORMAL))
				frame.setState((b) ? Frame.ICONIFIED : Frame.NORMAL);
		}
	}

	/**
	 * A deiconify while the requested state is iconified means the user restored the window, so
	 * the session is asked to restore it.
	 */
	@Override
	public void windowDeiconified(WindowEvent e) {
		syncState();
		if (iconified)
			session.requestRestore();
	}

	/**
	 * A minimize is passed to the session only when iconify was not requested and the window is
	 * user-resizable.
	 */
	@Override
	public void windowIconified(WindowEvent e) {
		syncState();
		if (!iconified && userResizable)
			session.requestMinimize();
	}

	/**
	 * The state reset and tracker release must come before super.dispose, which nulls frame and
	 * childWindow.
	 */
	@Override
	public void dispose() {
		frame.setState(Frame.NORMAL);
		WindowTracker.getInstance().releaseWindow(childWindow);
		WindowTracker.getInstance().releaseWindow(frame);
		super.dispose();
	}

	/**
	 * Static accessor that exposes the requested iconified flag to other code in the package.
	 */
	static boolean isIconified(s seamlessSession) {
		return seamlessSession.iconified;
	}
}
