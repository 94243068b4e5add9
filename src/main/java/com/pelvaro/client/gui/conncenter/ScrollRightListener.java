/*
 * Moves the viewport 16 pixels right per click, clamping at the content's right edge, and sets the
 * enabled state of the panel's scroll buttons to match.
 */
package com.pelvaro.client.gui.conncenter;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JViewport;

/**
 * Scrolls the viewport to the right by a fixed step.
 * 
 */
class ScrollRightListener implements ActionListener {

	private final JViewport viewport;
	private final ConnectionCenterPanel connectionCenter;

	ScrollRightListener(final ConnectionCenterPanel connectionCenter, final JViewport viewport) {
		this.connectionCenter = connectionCenter;
		this.viewport = viewport;
	}

	/**
	 * Called when the button is clicked. Scrolls the viewport to the right
	 */
	public void actionPerformed(ActionEvent e) {
		int dx;
		int px;
		int max;
		int w;

		w = viewport.getSize().width;
		// max is the furthest x the view may start at, e.g. content 500 wide minus viewport 300
		// gives 200.
		max = ConnectionCenterPanel.getContentPanel(connectionCenter).getSize().width - w;
		px = viewport.getViewPosition().x;
		dx = 16;
		ConnectionCenterPanel.getScrollLeftButton(connectionCenter).setEnabled(true);
		// With px 190, 190 + 16 = 206 reaches 200, so px pins to 200, this button is disabled and
		// focus moves to the left button.
		if (px + dx >= max) {
			px = max;
			ConnectionCenterPanel.getScrollRightButton(connectionCenter).setEnabled(false);
			ConnectionCenterPanel.getScrollLeftButton(connectionCenter).requestFocus();
		} else
			px += dx;
		viewport.setViewPosition(new Point(px, 0));
	}
}
