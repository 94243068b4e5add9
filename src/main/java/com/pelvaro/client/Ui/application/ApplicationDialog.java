package com.pelvaro.client.Ui.application;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * This class provides a dialog that reports its button and close events to a DialogListener.
 */

public class ApplicationDialog extends Dialog implements DialogListener, WindowListener {
	
	/**
	 * Constructor
	 *
	 * @param listener the dialog listener
	 * @param frame the frame to display this dialog box upon
	 * @param modal whether to display the dialog in modal mode or not
	 * @param title the dialog title	 
	 * @param messageText the message text 
	 * @param withButton whether to display any buttons or not
	 */

	public ApplicationDialog(DialogListener listener, Frame frame,  boolean modal , String title , String messageText , int width , int  height , int withButton) {
		super (frame, title, modal);

		this.listener = listener;
		panel = new DialogPanel(this, messageText, width, height, withButton);
		dialogFlags = withButton;
		this.add("Center", panel);

		// pack comes first so that getSize returns the real size. The dialog is centred on the
		// screen, not on the frame.
		pack();
		Dimension screen = getToolkit().getScreenSize();
		Dimension size = getSize();
		setLocation ( (screen.width - size.width)/2, (screen.height - size.height)/2 );
		addWindowListener(this);
		addKeyListener(panel);
	}

	/**
	 * This method implements the DialogListener method. 
	 */

	public void dialogUpdate(Object pane,  int value) {
		// The listener receives this dialog as the source, not the panel that raised the event.
		listener.dialogUpdate(this, value);
	}

	/**
	 * Not used
	 */

	public void windowActivated(WindowEvent closeEvent){};

	/**
	 * Not used
	 */

	public void windowClosed(WindowEvent closeEvent){};

	/**
	 * Reports the closing of the window as a Close button press.
	 */

	public void windowClosing(WindowEvent closeEvent){
		// The window is not hidden or disposed here, so the listener has to do that.
		listener.dialogUpdate(this, DialogListener.BUTTON_CLOSE);
	};

	/**
	 * Not used
	 */

	public void windowDeactivated(WindowEvent closeEvent){};

	/**
	 * Not used
	 */

	public void windowDeiconified(WindowEvent closeEvent){};

	/**
	 * Not used
	 */

	public void windowIconified(WindowEvent closeEvent){};

	/**
	 * Not used
	 */

	public void windowOpened(WindowEvent closeEvent){};

	/**
	 * Focuses the panel's button before showing the dialog. 
	 */
	
	public void setVisible(boolean show) {
			if (show) {
				// For a modal dialog, super.setVisible(true) returns only once the dialog is
				// hidden. The panel call after it runs at that point.
				panel.focusButton(dialogFlags);
				super.setVisible(true);
				panel.setVisible(true);
			}
			else {
				super.setVisible(false);
			}
	}

	DialogListener listener;
	DialogPanel panel;
	int dialogFlags;
}
