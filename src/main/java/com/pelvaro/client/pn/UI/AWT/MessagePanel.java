/*
 * Shows two message labels side by side in one GridBagLayout row. Each Label sits in a
 * LayoutWrapper with a lowered FocusPainter decoration. setLine chooses the label by row constant,
 * sets its text and validates the panel at once.
 */
package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.pn.UI.AWT.customwidgets.LayoutWrapper;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;

public final class MessagePanel extends Panel {
	public static final int ROW_TOP = 0;
	public static final int ROW_BOTTOM = 1;

	private Label topLabel;
	private Label bottomLabel;

	/**
	 * The container argument is never read.
	 */
	public MessagePanel(Container ignored) {
		super(new GridBagLayout());
		GridBagLayout gbl = (GridBagLayout)getLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		// Both cells fill horizontally; the constraints object is reused, so only weightx changes
		// for the second label.
		gbc.weightx = 1;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;

		topLabel = new Label();
		LayoutWrapper wrapper;
		
		wrapper = new com.pelvaro.client.pn.UI.AWT.customwidgets.LayoutWrapper(topLabel, 2);
		com.pelvaro.client.pn.UI.AWT.customwidgets.FocusPainter topPainter = new com.pelvaro.client.pn.UI.AWT.customwidgets.FocusPainter(null, 1);
		topPainter.setLowered();
		wrapper.setDecoration(topPainter);
		add(wrapper);
		gbl.setConstraints(wrapper, gbc);

		bottomLabel = new Label();
		wrapper = new com.pelvaro.client.pn.UI.AWT.customwidgets.LayoutWrapper(bottomLabel, 2);
		com.pelvaro.client.pn.UI.AWT.customwidgets.FocusPainter bottomPainter = new com.pelvaro.client.pn.UI.AWT.customwidgets.FocusPainter(null, 1);
		bottomPainter.setLowered();
		wrapper.setDecoration(bottomPainter);
		add(wrapper);
		// With weights 1 and 20, extra width is split 1:20; for example, 210 spare pixels give the
		// top label 10 and the bottom label 200.
		gbc.weightx = 20;
		gbl.setConstraints(wrapper, gbc);
	}

	public void setLine(String text, int line) {
		// Any value other than ROW_BOTTOM, including an unknown number, writes the top label.
		if (line == ROW_BOTTOM) {
			bottomLabel.setText(text);
			bottomLabel.invalidate();
		} else {
			topLabel.setText(text);
			topLabel.invalidate();
		}
		// Validates at once so the new text width is reflected, in the row and in the label that
		// it wraps, without waiting for a later validate.
		validate();
	}
	
	/**
	 * A fixed one-unit inset on every side keeps the decorated wrappers off the panel edge.
	 */
	public Insets getInsets() {
		return new Insets(1, 1, 1, 1);
	}
}
