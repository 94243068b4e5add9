/*
 * Manages one undecorated UndecoratedWindow for a session. It keeps the bounds the session
 * requested and snaps the window back to them whenever it is moved or resized to anything else.
 * Activation and deactivation are reported to the session as focus changes. windowStateChanged
 * resets the window to the requested state, at once or after the session delay on a shared timer,
 * and turns user minimize, maximize or restore into session requests. setShown only records a
 * flag; actual visibility comes from setWindowVisible.
 */
package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.util.Timer;

import com.pelvaro.client.WindowUtil;
import com.pelvaro.client.util.InputMethodHandler;
import com.pelvaro.client.util.WindowTracker;

public class t extends SeamlessWindow
	implements WindowListener, ComponentListener, WindowStateListener {
	private static boolean visibleDefault = true;
	private FocusTarget session;
	private UndecoratedWindow window;
	private Rectangle bounds = new Rectangle();
	private String title;
	private Painter filter;
	private boolean shown;
	private boolean visibleRequested;
	private boolean visible;
	private boolean closeHandled;

	/**
	 * Listeners are attached before configureWindow and tracking, so the window is fully wired
	 * when it is registered.
	 */
	public void initialize(boolean v, FocusTarget session, Painter filter) {
		this.session = session;

		this.filter = filter;
		window = new UndecoratedWindow(this);
		window.setUndecorated(true);
		InputMethodHandler xx = new InputMethodHandler(window);
		window.addInputMethodListener(xx);
		session.getWindowGroup().addWindow(window);

		window.addWindowListener(this);
		window.setIconImage(WindowUtil.getDefaultIcon());
		window.addComponentListener(this);

		window.addWindowStateListener(this);

		setShown(v);

		WindowUtil.configureWindow(window, false);

		WindowTracker.getInstance().addWindow(window);
	}

	/**
	 * The stored bounds are the reference that componentMoved and componentResized restore.
	 */
	public void setBounds2(Rectangle r) {
		bounds.setBounds(r);

		window.setBounds(r);
	}

	public void setTitle2(String title) {
		window.setTitle(title);
		this.title = title;
	}

	public void setShown(boolean visible) {
		shown = visible;
	}

	/**
	 * Remembers the last value it applied, so repeating the same request does not call setVisible
	 * again.
	 */
	public void setWindowVisible(boolean v) {
		if (visible != v) {
			window.setVisible(v);
			visible = v;
		}
	}

	public void setIcon(IconImageProducer icon) {
		window.setIconImage((icon != null) ? icon.createImage(window) : WindowUtil.getDefaultIcon());
	}

	public void clearIcon(IconImageProducer icon) {
	}

	public void setCursor2(Cursor c) {
		window.setCursor(c);
	}

	public void bringToFront() {
		window.toFront();
	}

	/**
	 * The field is nulled before w.dispose, so listener callbacks fired during disposal see null
	 * and do nothing.
	 */
	public void dispose() {
		WindowTracker.getInstance().removeWindow(window);
		WindowTracker.getInstance().releaseWindow(window);

		window.setVisible(false);

		Window w = window;
		window = null;
		w.dispose();
	}

	public Point getLocation2() {
		return window.getLocation();
	}

	public void requestFocus2() {
		window.requestFocus();
	}

	public Graphics getGraphics2() {
		return window.getGraphics();
	}

	public void setCloseHandled(boolean closeHandled) {
		this.closeHandled = closeHandled;
	}

	private boolean userResizable;
	private boolean stateResizable;
	private boolean iconified;
	private boolean maximized;

	/**
	 * The window is resizable when either the user flag or the state flag is set.
	 */
	public void setResizableByUser(boolean b) {
		userResizable = b;
		window.setResizable(b || stateResizable);
	}

	public void setResizableByState(boolean b) {
		stateResizable = b;
		window.setResizable(userResizable || b);
	}

	/**
	 * Only the ICONIFIED bit is toggled, so any maximized bits in the extended state are kept in
	 * the value passed to setState.
	 */
	public void setIconified(boolean v) {
		iconified = v;
		if (v) {
			window.setState(window.getExtendedState() | Frame.ICONIFIED);
		}
		else {
			window.setState(window.getExtendedState() & ~Frame.ICONIFIED);
		}
	}

	public void setMaximized(boolean b) {
		maximized = b;
	}

	public void windowActivated(WindowEvent e) {
		session.onFocusGained();
	}

	public void windowDeactivated(WindowEvent e) {
		session.onFocusLost();
	}

	public void windowClosed(WindowEvent e) {
	}

	/**
	 * Close requests reach the session only after setCloseHandled(true); otherwise this listener
	 * ignores them.
	 */
	public void windowClosing(WindowEvent e) {
		if (closeHandled)
			session.requestClose();
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

	public void componentHidden(ComponentEvent e) {
	}

	/**
	 * Snaps the window back to the stored position. With bounds at (100, 50), a window reported at
	 * (120, 50) is moved back; a window already at (100, 50) is only repainted.
	 */
	public void componentMoved(ComponentEvent e) {
		UndecoratedWindow w = window;
		if (w != null) {
			Point p = w.getLocation();
			if (p.x != bounds.x || p.y != bounds.y)
				w.setBounds(bounds);
			else
				w.repaint();
		}
	}

	/**
	 * Same rule as for moves: a size that differs from the stored bounds is reset, and an equal
	 * size only triggers a repaint.
	 */
	public void componentResized(ComponentEvent e) {
		UndecoratedWindow w = window;
		if (w != null) {
			Dimension d = w.getSize();
			if (d.width != bounds.width || d.height != bounds.height)
				w.setBounds(bounds);
			else
				w.repaint();
		}
	}

	public void componentShown(ComponentEvent e) {
	}

	/**
	 * Shared by all instances to run delayed ExtendedStateTask resets.
	 */
	private static Timer stateTimer = new Timer();

	public void windowStateChanged(WindowEvent e) {

		int curState = e.getNewState();
		// The requested state is only ICONIFIED or NORMAL; this method never requests a maximized
		// state.
		int state = iconified ? Frame.ICONIFIED : Frame.NORMAL;

		int millis = session.getStateChangeDelay();
		if (millis > 0)
			stateTimer.schedule(new ExtendedStateTask(this), millis);
		else if (window.getExtendedState() != state)
			window.setExtendedState(state);

		// Example: with iconified false and userResizable true, a new state of ICONIFIED triggers
		// requestMinimize. With iconified true and the ICONIFIED bit cleared, the event counts as
		// a deiconify. A restore is requested only when no minimize or maximize request was made
		// for the same event.
		if (curState != state) {
			boolean isDeiconify = false;
			boolean isStateChangeProcessed = false;
			if (!iconified && (curState & Frame.ICONIFIED) != 0 && userResizable) {
				// the user minimized the window
				session.requestMinimize();
				isStateChangeProcessed = true;
			}
			else if (iconified && (curState & Frame.ICONIFIED) == 0) {
				isDeiconify = true;
			}

			if (!maximized && (curState & (Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT)) != 0
				&& stateResizable) {
				// the user maximized the window
				session.requestMaximize();
				isStateChangeProcessed = true;
			}

			if (isDeiconify && !isStateChangeProcessed)
				session.requestRestore();
		}
	}

	/**
	 * Static accessors that give other code in the package the painter, the window and the
	 * requested iconified flag.
	 */
	static Painter getFilter(t host) {
		return host.filter;
	}

	static UndecoratedWindow getWindow(t host) {
		return host.window;
	}

	static boolean isIconified(t host) {
		return host.iconified;
	}

}
