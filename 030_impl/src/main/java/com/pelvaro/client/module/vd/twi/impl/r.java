package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import com.pelvaro.client.ClientPlatform;
import com.pelvaro.client.WindowUtil;
import com.pelvaro.client.util.WindowTracker;

public class r extends SeamlessWindow
	implements WindowListener, FocusListener {
	protected FocusTarget session;
	protected FixedFrame frame;
	protected PainterWindow childWindow;
	private static boolean forceVisible = true;
	private Rectangle bounds = new Rectangle();
	private String title;
	protected boolean shown;
	protected boolean hostVisible;
	private boolean lastShown;
	private boolean closeHandled;

	private static final int parkMargin = 100;

	public void initialize(boolean shown, FocusTarget session, Painter filter) {
		this.session = session;

		this.createWindows(filter);

		frame.setVisible(false);
		session.getWindowGroup().addWindow(childWindow);
		session.getWindowGroup().addWindow(frame);

		frame.addWindowListener(this);
		frame.setIconImage(WindowUtil.getDefaultIcon());
		frame.addFocusListener(this);
		childWindow.addFocusListener(this);

		setShown(shown);

		WindowTracker.getInstance().addWindow(childWindow);
		WindowTracker.getInstance().addWindow(frame);
	}

	protected void createWindows(Painter filter) {
		frame = new FixedFrame();
		childWindow = new PainterWindow(frame, filter);

		WindowUtil.configureWindow(childWindow, false);
		WindowUtil.configureWindow(frame, false);

		frame.setResizable(false);
	}

	protected void releaseWindows() {
		session.getWindowGroup().removeWindow(childWindow);
		session.getWindowGroup().removeWindow(frame);

		frame.removeWindowListener(this);
		frame.removeFocusListener(this);
		childWindow.removeFocusListener(this);

		childWindow.setPainter(null);
		frame.setTitle(null);

		WindowTracker.getInstance().removeWindow(childWindow);
		WindowTracker.getInstance().removeWindow(frame);
	}

	private void parkFrame(int x, int y) {
		// keep the frame out of sight by placing it beyond the session bounds
		Rectangle vRect = session.getSessionBounds();
		frame.setFixedBounds(vRect.x + vRect.width + parkMargin,
			vRect.y + vRect.height + parkMargin, 1, 1);
	}

	public void setBounds2(Rectangle r) {
		bounds.setBounds(r);
		parkFrame(r.x, r.y);
		childWindow.setBounds(r);
	}

	public void setTitle2(String title) {
		frame.setTitle(title);
		this.title = title;
	}

	public void setShown(boolean shown) {
		this.shown = shown || forceVisible;
		parkFrame(bounds.x, bounds.y);
		frame.setVisible(this.shown && hostVisible);
		lastShown = shown;
	}

	public void setWindowVisible(boolean v) {

		hostVisible = v;
		v = v && shown;

		if (frame.isVisible() != v || childWindow.isVisible() != hostVisible) {
			if (hostVisible) {
				frame.setVisible(false);
				childWindow.setVisible(false);
			}

			frame.setVisible(v);
			childWindow.setVisible(hostVisible);

			if (ClientPlatform.focusChildOnShow())
				childWindow.requestFocus();
		}
	}

	public void setIcon(IconImageProducer icon) {
		frame.setIconImage((icon != null) ? icon.createImage(childWindow) : WindowUtil.getDefaultIcon());
	}

	public void clearIcon(IconImageProducer icon) {
	}

	public void setCursor2(Cursor c) {
		childWindow.setCursor(c);
	}

	public void bringToFront() {
		frame.toFront();
		childWindow.toFront();
	}

	public void dispose() {
		releaseWindows();

		frame.setVisible(false);
		childWindow.setVisible(false);

		Window faw = childWindow;
		Window ff = frame;
		childWindow = null;
		frame = null;
		faw.dispose();
		ff.dispose();
	}

	public Point getLocation2() {
		return childWindow.getLocation();
	}

	public void requestFocus2() {
		childWindow.requestFocus();
	}

	public Graphics getGraphics2() {
		return childWindow.getGraphics();
	}

	public void setCloseHandled(boolean closeHandled) {
		this.closeHandled = closeHandled;
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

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

	public void focusGained(FocusEvent event) {
		session.onFocusGained();
	}

	public void focusLost(FocusEvent event) {
		session.onFocusLost();
	}
}
