/*
 * Forms one link in an input-handler chain, letting a Painter veto or observe mouse and character
 * events that arrive from WindowHost sources. Events from any other source, or any event when no
 * filter is set, pass straight to next. Move, drag and key up/down events are never filtered, and
 * hover and scroll events are shown to the painter and then always forwarded. setNext must be
 * called before the first event, because every forward method calls next directly.
 */
package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Point;
import java.awt.Window;

import com.pelvaro.client.io.hid.InputHandler;

public class WindowInputFilter implements InputHandler {

	/**
	 * Optional; when null, every event passes through unchanged.
	 */
	private Painter filter;
	private InputHandler next;

	public String getName() {
		return "TWI";
	}

	public void setFilter(Painter filter) {
		this.filter = filter;
	}

	/**
	 * Synthesizes a press followed by a release, with zero time, count and modifiers. It calls
	 * next directly, so the painter's filter does not see these events.
	 */
	void forwardClick(Object source, int button, Point p) {
		next.forwardPress(source, 0, button, 0, 0, p, false);
		next.forwardRelease(source, 0, button, 0, 0, p, false);
	}

	/**
	 * A press is dropped when the painter rejects it. WindowHost sources are cast to Window, so
	 * such a source that is not a Window would throw ClassCastException.
	 */
	public void forwardPress(Object source, long time, int button, int count, int modifiers, Point p,
		boolean flush) {
		boolean forward = true;
		if (filter != null && source instanceof WindowHost)
			forward = filter.acceptMousePress((Window)source, button, p);
		if (forward)
			next.forwardPress(source, time, button, count, modifiers, p, flush);
	}

	/**
	 * Unlike a press, a release is judged by position alone; the button is not passed to the
	 * painter.
	 */
	public void forwardRelease(Object source, long time, int button, int count, int modifiers, Point p,
		boolean flush) {
		boolean forward = true;
		if (filter != null && source instanceof WindowHost)
			forward = filter.acceptMouseRelease((Window)source, p);
		if (forward)
			next.forwardRelease(source, time, button, count, modifiers, p, flush);
	}

	public void forwardWheel(Object source, long time, int scroll, int units, int modifiers, Point p,
		boolean flush) {
		boolean forward = true;
		if (filter != null && source instanceof WindowHost)
			forward = filter.acceptMouseWheel((Window)source, scroll, p);
		if (forward) {
			next.forwardWheel(source, time, scroll, units, modifiers, p, flush);
		}
	}

	public void forwardMove(Object source, long time, Point p) {
		next.forwardMove(source, time, p);
	}

	public void forwardDrag(Object source, long time, Point p) {
		next.forwardDrag(source, time, p);
	}

	/**
	 * onMouseHover only observes: its result does not change forward, so the hover always reaches
	 * next.
	 */
	public void forwardHover(Object source, long time, Point p) {
		boolean forward = true;
		if (filter != null && source instanceof WindowHost)
			filter.onMouseHover((Window)source, p);
		if (forward)
			next.forwardHover(source, time, p);
	}

	/**
	 * The painter is told only the horizontal units, and the event is always forwarded.
	 */
	public void forwardScroll(Object source, long time, int horizontalUnits, int verticalUnits, Point p,
		boolean flush) {
		boolean forward = true;
		if (filter != null && source instanceof WindowHost)
			filter.onMouseScroll((Window)source, horizontalUnits, p);
		if (forward)
			next.forwardScroll(source, time, horizontalUnits, verticalUnits, p, flush);
	}

	/**
	 * Raw key codes bypass the painter; only character events are subject to acceptsKeyboardInput.
	 */
	public void forwardKeyDown(Object source, long time, int keyCode) {
		next.forwardKeyDown(source, time, keyCode);
	}

	public void forwardKeyUp(Object source, long time, int keyCode) {
		next.forwardKeyUp(source, time, keyCode);
	}

	/**
	 * Character events are blocked only when a filter is set, the source is a WindowHost and the
	 * painter refuses keyboard input.
	 */
	private boolean isAllowed(Object source) {
		return filter == null || !(source instanceof WindowHost) || filter.acceptsKeyboardInput();
	}

	public void forwardCharDown(Object source, long time, int keyCode, int modifiers, char ch, int keyLocation) {
		if (isAllowed(source))
			next.forwardCharDown(source, time, keyCode, modifiers, ch, keyLocation);
	}

	public void forwardCharUp(Object source, long time, int keyCode, int modifiers, char ch, int keyLocation) {
		if (isAllowed(source))
			next.forwardCharUp(source, time, keyCode, modifiers, ch, keyLocation);
	}

	public void forwardCharAt(Object source, long time, int modifiers, char ch, int keyLocation) {
		if (isAllowed(source))
			next.forwardCharAt(source, time, modifiers, ch, keyLocation);
	}

	public InputHandler getNext() {
		return next;
	}

	public void setNext(InputHandler next) {
		this.next = next;
	}
}
