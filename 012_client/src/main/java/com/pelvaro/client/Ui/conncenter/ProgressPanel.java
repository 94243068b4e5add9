/*
 * Status listener shown by secondary managers. It forwards progress and status calls to a
 * ProgressView. onCancel() disables the cancel button and closes the connection center unless the
 * environment is restricted; launch() calls it when an existing session was reused. dispose() and
 * onDisplay() do nothing.
 */
package com.pelvaro.client.Ui.conncenter;

import com.pelvaro.ConnectionCenter;
import com.pelvaro.client.widgets.StatusListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Panel;
import java.awt.event.ActionListener;

public class ProgressPanel extends Panel implements StatusListener {

	final com.pelvaro.client.widgets.ProgressView view;
	ConnectionCenter connectionCenter;

	public ProgressPanel(ConnectionCenter connectionCenter_) {
		connectionCenter = connectionCenter_;
		setBackground(Color.white);

		view = new com.pelvaro.client.widgets.ProgressView(null);

		Container p = new ProgressContentPanel(this);

		setLayout(new com.pelvaro.client.widgets.VerticalLayout());
		p.setLayout(new BorderLayout());
		add(p, "Center");

		// The view fills a content panel that sits inside a vertical layout.
		p.add(view, "Center");
	}

	public void showMessage(int percentComplete, String text) {
		view.setProgress(percentComplete, text);
	}

	public void setStatus(String statusKey) {
		view.setStatus(statusKey);
	}

	public void clearStatus() {
		view.clearStatus();
	}

	public void onCancel() {
		view.setCancelEnabled(false);

		if (!com.pelvaro.client.ClientEnvironment.isRestricted())
			connectionCenter.close();
	}

	public void dispose() {
	}

	public void addCancelListener(ActionListener l) {
		view.addCancelListener(l);
	}

	public void onDisplay() {
	}

	public void setCancelEnabled(boolean inputEnabled) {
		view.setCancelEnabled(inputEnabled);
	}
}
