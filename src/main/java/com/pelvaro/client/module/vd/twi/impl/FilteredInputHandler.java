package com.pelvaro.client.module.vd.twi.impl;

import com.pelvaro.client.io.hid.HidEventSink;
import java.awt.Point;
import java.awt.Window;

/**
 * An implementation of HidEventSink that allows each event to be filtered before being passed to the next sink.
 * 
 */
public class FilteredInputHandler implements HidEventSink {

	/**
	 * The name of this event sink
	 */
	public String getName() {
		// The name under which this sink appears in the event chain.
		return "TWI";
	}

	/**
	 * The current filter for mouse events.
	 */
	private SeamlessWindowManager filter;

	/**
	 * The next event sink in the chain.
	 */
	private HidEventSink delegate;

	/**
	 * Associates a filter with this event sink.
	 * 
	 * @param filter
	 *            a filter to be applied to events.
	 */
	public void setFilter(final SeamlessWindowManager filter) {
		// A null filter forwards every event unchanged.
		this.filter = filter;
	}

	/**
	 * Simulates a mouse press immediately followed by a mouse release.
	 * 
	 * @param source
	 *            the source of the event.
	 * @param button
	 *            the mouse button.
	 * @param p
	 *            the coordinates of the click.
	 */
	void clickAt(final Object source, final int button, final Point p) {
		// Bypasses the filter and goes straight to the next sink, with a zero timestamp, no
		// modifiers, zero clicks and no popup.
		this.delegate.onMousePressed(source, 0L, button, 0, 0, p, false);
		this.delegate.onMouseReleased(source, 0L, button, 0, 0, p, false);
	}

	/**
	 * Filters mouse presses.
	 * 
	 * @param source
	 *            the source of the event.
	 * @param when
	 *            a time-stamp for the event.
	 * @param button
	 *            the mouse button.
	 * @param modifiers
	 *            the state of the keyboard modifiers.
	 * @param clicks
	 *            the number of consecutive clicks associated with this event.
	 * @param p
	 *            the coordinates of the press.
	 * @param popup
	 *            a popup trigger event.
	 */
	public void onMousePressed(final Object source, final long when, final int button, final int modifiers,
			final int clicks, final Point p, final boolean popup) {

		boolean forward = true;
		// Only WindowGroup sources are filtered. A false result from the filter drops the event;
		// all other sources always pass.
		if ((this.filter != null) && (source instanceof WindowGroup)) {
			forward = this.filter.handleMouseEnter((Window) source, button, p);
		}

		if (forward) {
			this.delegate.onMousePressed(source, when, button, modifiers, clicks, p, popup);
		}
	}

	/**
	 * Filters mouse releases.
	 * 
	 * @param source
	 *            the source of the event.
	 * @param when
	 *            a time-stamp for the event.
	 * @param button
	 *            the mouse button.
	 * @param modifiers
	 *            the state of the keyboard modifiers.
	 * @param clicks
	 *            the number of consecutive clicks associated with this event.
	 * @param p
	 *            the coordinates of the release.
	 * @param popup
	 *            a popup trigger event.
	 */
	public void onMouseReleased(final Object source, final long when, final int button, final int modifiers,
			final int clicks, final Point p, final boolean popup) {

		boolean forward = true;
		// Releases are filtered independently of presses, so a press can be dropped while its
		// release is forwarded.
		if ((this.filter != null) && (source instanceof WindowGroup)) {
			forward = this.filter.handleMouseMove((Window) source, p);
		}

		if (forward) {
			this.delegate.onMouseReleased(source, when, button, modifiers, clicks, p, popup);
		}
	}

	/**
	 * Filters mouse movements during a drag operation.
	 * 
	 * @param source
	 *            the source of the event.
	 * @param when
	 *            a time-stamp for the event.
	 * @param button
	 *            the mouse button.
	 * @param modifiers
	 *            the state of the keyboard modifiers.
	 * @param clicks
	 *            the number of consecutive clicks associated with this event.
	 * @param p
	 *            the coordinates of the drag.
	 * @param popup
	 *            a popup trigger event.
	 */
	public void onMouseDragged(final Object source, final long when, final int button, final int modifiers,
			final int clicks, final Point p, final boolean popup) {

		boolean forward = true;
		if ((this.filter != null) && (source instanceof WindowGroup)) {
			forward = this.filter.handleMouseDown((Window) source, button, p);
		}

		if (forward) {
			this.delegate.onMouseDragged(source, when, button, modifiers, clicks, p, popup);
		}
	}

	/**
	 * Forwards mouse ENTER events
	 * 
	 * @param source
	 *            the source of the event.
	 * @param when
	 *            a time-stamp for the event.
	 * @param p
	 *            the coordinates of the ENTER.
	 */
	public void onMouseEntered(final Object source, final long when, final Point p) {
		// Enter and exit events are never filtered.
		this.delegate.onMouseEntered(source, when, p);
	}

	/**
	 * Forwards mouse EXIT events
	 * 
	 * @param source
	 *            the source of the event.
	 * @param when
	 *            a time-stamp for the event.
	 * @param p
	 *            the coordinates of the EXIT.
	 */
	public void onMouseExited(final Object source, final long when, final Point p) {
		this.delegate.onMouseExited(source, when, p);
	}

	/**
	 * Filters pointer down events
	 * 
	 * @param source
	 *            the source of the event.
	 * @param when
	 *            a time-stamp for the event.
	 * @param pointerType
	 *            pointer type
	 * @param pointerID
	 *            pointer ID
	 * @param p
	 *            the coordinates of the DOWN.
	 * @param popup
	 *            a popup trigger event.
	 */
	public void onPointerDown(final Object source, final long when, final int pointerType, final int pointerID,
			final Point p, final boolean popup) {

		boolean forward = true;
		if ((this.filter != null) && (source instanceof WindowGroup)) {
			forward = this.filter.handleMouseHover((Window) source, p);
		}

		if (forward) {
			this.delegate.onPointerDown(source, when, pointerType, pointerID, p, popup);
		}
	}

	/**
	 * Filters pointer up events
	 * 
	 * @param source
	 *            the source of the event.
	 * @param when
	 *            a time-stamp for the event.
	 * @param pointerType
	 *            pointer type
	 * @param pointerID
	 *            pointer ID
	 * @param p
	 *            the coordinates of the UP.
	 * @param popup
	 *            a popup trigger event.
	 */
	public void onPointerUp(final Object source, final long when, final int pointerType, final int pointerID,
			final Point p, final boolean popup) {

		boolean forward = true;
		if ((this.filter != null) && (source instanceof WindowGroup)) {
			// pointerType is passed where the other handlers pass a button.
			forward = this.filter.handleMouseUp((Window) source, pointerType, p);
		}

		if (forward) {
			this.delegate.onPointerUp(source, when, pointerType, pointerID, p, popup);
		}
	}

	/**
	 * Forwards keyboard scancodes.
	 * 
	 * @param source
	 *            the source of the event.
	 * @param when
	 *            a time-stamp for the event.
	 * @param scancode
	 *            the keyboard scancode.
	 */
	public void onKeyDown(final Object source, final long when, final int scancode) {
		// Raw scancodes are never filtered, unlike the onKey* events gated by isAllowed.
		this.delegate.onKeyDown(source, when, scancode);
	}

	/**
	 * Forwards keyboard scancodes.
	 * 
	 * @param source
	 *            the source of the event.
	 * @param when
	 *            a time-stamp for the event.
	 * @param scancode
	 *            the keyboard scancode.
	 */
	public void onKeyUp(final Object source, final long when, final int scancode) {
		this.delegate.onKeyUp(source, when, scancode);
	}

	private boolean isAllowed(final Object source) {
		// Blocked keystrokes are dropped, not queued.
		return (this.filter == null) || (!(source instanceof WindowGroup)) || this.filter.isReady();
	}

	/**
	 * Filters keystrokes.
	 * 
	 * @param source
	 *            the source of the event.
	 * @param when
	 *            a time-stamp for the event.
	 * @param keychar
	 *            the key character.
	 * @param keycode
	 *            the key code.
	 * @param modifiers
	 *            the state of the keyboard modifiers.
	 * @param keylocation
	 *            the keyboard location code for the key.
	 */
	public void onKeyPressed(final Object source, final long when, final int keychar, final int keycode,
			final char modifiers, final int keylocation) {
		if (isAllowed(source)) {
			this.delegate.onKeyPressed(source, when, keychar, keycode, modifiers, keylocation);
		}
	}

	/**
	 * Filters keystrokes.
	 * 
	 * @param source
	 *            the source of the event.
	 * @param when
	 *            a time-stamp for the event.
	 * @param keychar
	 *            the key character.
	 * @param keycode
	 *            the key code.
	 * @param modifiers
	 *            the state of the keyboard modifiers.
	 * @param keylocation
	 *            the keyboard location code for the key.
	 */
	public void onKeyReleased(final Object source, final long when, final int keychar, final int keycode,
			final char modifiers, final int keylocation) {
		if (isAllowed(source)) {
			this.delegate.onKeyReleased(source, when, keychar, keycode, modifiers, keylocation);
		}
	}

	/**
	 * Filters keystrokes.
	 * 
	 * @param source
	 *            the source of the event.
	 * @param when
	 *            a time-stamp for the event.
	 * @param keychar
	 *            the key character.
	 * @param modifiers
	 *            the state of the keyboard modifiers.
	 * @param keylocation
	 *            the keyboard location code for the key.
	 */
	public void onKeyTyped(final Object source, final long when, final int keychar, final char modifiers,
			final int keylocation) {
		if (isAllowed(source)) {
			this.delegate.onKeyTyped(source, when, keychar, modifiers, keylocation);
		}
	}

	public HidEventSink getNext() {
		return this.delegate;
	}

	public void setNext(final HidEventSink eventSink) {
		// Must be set before any event arrives, since every handler calls the next sink without a
		// null check.
		this.delegate = eventSink;
	}

}
