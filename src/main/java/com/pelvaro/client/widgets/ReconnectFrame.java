package com.pelvaro.client.widgets;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.util.EventQueueInvoker;
import com.pelvaro.client.util.ScreenBounds;

import java.awt.Button;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Frame displayed during auto-reconnect if there is a session loss.
 * The text label displaying the time left is updated from an independent
 * thread via the event queue.
 */

public 
final 
class ReconnectFrame 
extends Frame 
{
	private static final String RECONNECT_ACTION = "RECONNECT";
	private static final String CANCEL_ACTION = "CANCEL";

	//----------------------------------------------------------------------- constants

	private static final int HORIZONTAL_PADDING = 20;
	private static final int VERTICAL_PADDING = 10;
	private static final int ROW_GAP = 30;

	//-------------------------------------------------------------------------- state

	private LightLabel timeLabel = null;
	private volatile boolean stopRequested;
	private volatile boolean reconnected;

	/**
	 * Set up all widgets.
	 * 
	 * @param app true for an application session, false for an applet
	 */
	public ReconnectFrame(String name, int remainingTime, boolean app) 
	{
		// The title and the message, time and cancel label keys depend on whether this is an
		// application or an applet session.
		super(LocaleManager.engineStrings.getString(app ? "APP_RECONNECT_TITLE" : "APPLET_RECONNECT_TITLE"));

		final String prefix = app ? "APP_RECONNECT_" : "APPLET_RECONNECT_";

		setLayout(new AlignedStackLayout());
		setIconImage(StringUtils.getBigIcon());
		setBackground(SystemColor.control);

		//-------------
		// Description
		//-------------

		final String msgText = LocaleManager.engineStrings.getString(prefix + "MESSAGE");
		add(new ParagraphCanvas(msgText));

		//----------------
		// Connection info
		//----------------

		Panel infoPnl = new Panel();
		// Two rows: name label and value, then time label and countdown value.
		infoPnl.setLayout(new GridLayout(2, 2));

		// NAME
		infoPnl.add(new LightLabel(LocaleManager.engineStrings.getString("APP_RECONNECT_NAME"), 2));
		infoPnl.add(new LightLabel(name, 0));

		// TIME
		infoPnl.add(new LightLabel(LocaleManager.engineStrings.getString(prefix + "TIME"), 0));
		timeLabel = new LightLabel(Integer.toString(remainingTime), 0);
		infoPnl.add(timeLabel);

		add(infoPnl);

		//-------------------------
		// Connect / Cancel buttons
		//-------------------------

		Panel ctrlPnl = new Panel();
		// ROW_GAP is the horizontal gap between the buttons.
		ctrlPnl.setLayout(new PaddedFlowLayout(PaddedFlowLayout.CENTER, ROW_GAP, 0));

		DismissListener dismissListener = new DismissListener();

		Button connectButton = new Button(LocaleManager.engineStrings.getString("APP_RECONNECT_BUTTON_CONNECT"));
		connectButton.setActionCommand(RECONNECT_ACTION);
		connectButton.addActionListener(dismissListener);
		ctrlPnl.add(connectButton);

		// Apps can be aborted.
		if (app) 
		{
			Button cancelButton = new Button(LocaleManager.engineStrings.getString(CANCEL_ACTION));
			cancelButton.setActionCommand(CANCEL_ACTION);
			cancelButton.addActionListener(dismissListener);
			ctrlPnl.add(cancelButton);
		}

		add(ctrlPnl);
		pack();
		setResizable(false);
	}

	//---------------------------------------------------------------------------------------------------------- Frame

	/**
	 * Adds padding around the frame's own insets.
	 */
	public Insets getInsets() 
	{
		Insets insets = super.getInsets();
		// 10 pixels are added at the top and bottom and 20 on each side, on top of the frame's own
		// insets.
		return new Insets(insets.top + VERTICAL_PADDING, insets.left + HORIZONTAL_PADDING,
				insets.bottom + VERTICAL_PADDING, insets.right + HORIZONTAL_PADDING);
	}

	//-------------------------------------------------------------------------- helpers

	/**
	 * Method to update the label, for use with #waitForReconnect.
	 * The update is performed on the event thread.
	 */
	private void updateTimeLabel(int time) 
	{
		// Called from the counting thread, so the label change is queued on the event thread.
		EventQueueInvoker.invokeLater(new ProgressUpdateTask(time));
	}

	//---------------------------------------------------------------------- public interface

	/**
	 * Center on the given component if it is visible, otherwise center
	 * on the screen.
	 */
	public void centerOn(Component c) 
	{
		// c must not be null.
		if (c.isVisible()) 
		{
			ScreenBounds.centerOnComponent(this, c);
		}
		else 
		{
			ScreenBounds.centerOnComponent(this, null);
		}
	}

	/**
	 * Should be called on a separate thread. Counts down 'maxSeconds'
	 * seconds, updating the displayed time, until it runs out or a button
	 * is pressed, then hides the frame.
	 * 
	 * @return true if an attempt at reconnection should be performed.
	 */
	public boolean waitForReconnect(int maxSeconds) 
	{
		// Defaults to reconnect; only the Cancel button sets it false, so a timeout or Connect
		// returns true.
		reconnected = true;

		stopRequested = false;
		// Each tick sleeps about one second and then shows the remaining count, so a start of 30
		// reaches 0 after about 30 seconds; a value of 0 or less returns at once.
		while (maxSeconds > 0 && !stopRequested) 
		{
			StringUtils.sleepSeconds(1);
			maxSeconds--;
			updateTimeLabel(maxSeconds);
		}
		setVisible(false);
		return reconnected;
	}

	//------------------------------------------------------------------ inner class

	private class ProgressUpdateTask implements Runnable 
	{

		private final int progress;

		ProgressUpdateTask(int progress) 
		{
			this.progress = progress;
		}

		public void run() 
		{
			timeLabel.setText(Integer.toString(progress));
			timeLabel.repaint();
		}
	}

	//----------------------------------------------------------------- inner class

	private class DismissListener implements ActionListener 
	{

		public void actionPerformed(ActionEvent event) 
		{
			if (CANCEL_ACTION .equals(event.getActionCommand())) 
			{
				reconnected = false;
			}
			// Both flags are volatile because the event thread writes them while waitForReconnect
			// reads them on another thread.
			stopRequested = true;
		}
	}
}
