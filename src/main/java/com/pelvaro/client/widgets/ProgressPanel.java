package com.pelvaro.client.widgets;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.StringUtils;

import java.awt.Button;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

/**
 * Panel combining a title image and a status message with a Progressbar
 * and a Cancel button.
 */
public 
final 
class ProgressPanel 
extends Panel 
{
	private static final int IMAGE_WIDTH = 309;
	private static final int IMAGE_HEIGHT = 44;

	/**
	 * The bar is driven by setTargetPercent and cleared by reset().
	 */
	private ProgressBar progressBar = new ProgressBar();
	private LightLabel messageLabel = new LightLabel(null, LightLabel.LEFT, LightLabel.TOP);
	private Button cancelButton = new MinWidthButton(this);

	/**
	 * Tracks every attached listener so reset() can detach them all; a listener added twice is
	 * stored once.
	 */
	private Hashtable listeners = new Hashtable();

	/**
	 * Constructor.
	 * 
	 * @param parent  component to send actions to
	 */
	public ProgressPanel(ActionListener parent) 
	{
		setBackground(SystemColor.control);

		final ResourceBundle messages = LocaleManager.engineStrings;

		cancelButton.setLabel(messages.getString("CANCEL"));
		cancelButton.setActionCommand("CANCEL");
		// A null parent attaches nothing.
		addCancelListener(parent);

		Image image = StringUtils.loadImage("com/pelvaro/client/pdialogtitle.gif");
		// The title image is shown at a fixed 309 by 44 whatever its real size.
		ImageCanvas imageCanvas = new ImageCanvas(image, IMAGE_WIDTH, IMAGE_HEIGHT, false);

		{ // layout
			setLayout(new GridBagLayout());
			GridBagConstraints gc = new GridBagConstraints();
			
			gc.gridx = 0;
			gc.gridy = 0;
			gc.gridwidth = 2;
			gc.anchor = GridBagConstraints.NORTH;
			gc.insets.bottom = 4;
			add(imageCanvas, gc);
				
			gc.gridy = 1;
			// REMAINDER makes the message label span the full row under the image.
			gc.gridwidth = GridBagConstraints.REMAINDER;
			gc.fill = GridBagConstraints.HORIZONTAL;
			gc.insets.left = 4;
			add(messageLabel, gc);
			
			gc.gridx = 0;
			gc.gridy = 2;
			gc.gridwidth = 1;
			// The progress bar takes all extra width, while the cancel button keeps its own size.
			gc.weightx = 1;
			gc.anchor = GridBagConstraints.CENTER;
			add(progressBar, gc);
			
			gc.gridx = 1;
			gc.fill = GridBagConstraints.NONE;
			gc.gridwidth = GridBagConstraints.REMAINDER;
			gc.insets.right = 4;
			gc.weightx = 0;
			add(cancelButton, gc);
		}
	}

	//---------------------------------------------------------------------------------------------- public interface

	/**
	 * Update the progress state.
	 * 
	 * @param state  the new progress state
	 * @param message  new status message
	 */
	public void setProgress(int state, String message) 
	{
		progressBar.setTargetPercent(state);
		setMessage(message);
	}

	/**
	 * Update the status message.
	 */
	public void setMessage(String message) 
	{
		messageLabel.setText(message);
		messageLabel.repaint();
	}

	/**
	 * Reset the progress bar, detach all cancel listeners and clear the message.
	 */
	public void reset() 
	{
		progressBar.reset();
		removeListeners();
		setMessage("");
	}

	/** Attach the specified action listener to the cancel button. */
	public void addCancelListener(ActionListener l) 
	{
		if (l != null) 
		{
			// The Hashtable prevents a duplicate entry, but the button still gets a second
			// registration of the same listener.
			listeners.put(l, l);
			cancelButton.addActionListener(l);
		}
	}

	private void removeListeners() 
	{
		Enumeration e = listeners.elements();
		while (e.hasMoreElements()) 
		{
			ActionListener l = (ActionListener)e.nextElement();
			cancelButton.removeActionListener(l);
		}
		listeners.clear();
	}

	/** Enable or disable the onscreen cancel button */
	public void setCancelEnabled(boolean f) 
	{
		cancelButton.setEnabled(f);
	}

}
