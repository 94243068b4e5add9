/*
 * Shows a frame that lets the user choose a farm name from a Choice, with OK, No default and
 * Cancel buttons. The result is read through getSelectedSet. OK and No default call notify on the
 * frame's monitor, so a thread waiting on the frame wakes up and reads the result. Cancel, Escape
 * and closing the window do not notify; they call the optional CloseConfirmListener instead. Enter
 * and Escape are handled by the key listener registered on each control.
 */
package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.Ui.CloseConfirmListener;
import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.connections.TreeView;
import com.pelvaro.client.widgets.ParagraphCanvas;
import com.pelvaro.client.widgets.PaddedFlowLayout;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

public class SelectFarmFrame extends java.awt.Frame 
		implements ActionListener, KeyListener, WindowListener {
	private static final String titlePrefix = "SelectFarm >";
    private static final int maxLabelWidth = 35;

	public static final String OK_ACTION = "OK";
	public static final String NO_DEFAULT_ACTION = "NO_DEFAULT";
	public static final String CANCEL_ACTION = "CANCEL";

	private String selectedSet;
	private Image image;
	private Button okButton;
	private Button cancelButton;
	private Button noDefaultButton;
	private Choice farmChoice;
	private ParagraphCanvas detailsLabel;
	private CloseConfirmListener confirmListener;

	public SelectFarmFrame(String[] farms) {
		// Registered here and unregistered in closeWindow, so every path that closes the frame
		// goes through closeWindow.
		ThreadTracker.register(this);

		TreeView.closeActiveFrame();

		Dimension screenSize = getToolkit().getScreenSize();

		okButton = new Button(LocaleManager.pnStrings.getString("OK"));
		okButton.setActionCommand(OK_ACTION);
		okButton.addActionListener(this);
		okButton.addKeyListener(this);
		
		cancelButton = new Button(LocaleManager.pnStrings.getString("CANCEL"));
		cancelButton.setActionCommand(CANCEL_ACTION);
		cancelButton.addActionListener(this);
		cancelButton.addKeyListener(this);

		noDefaultButton = new Button(LocaleManager.pnStrings.getString("NO_DEFAULT"));
		noDefaultButton.setActionCommand(NO_DEFAULT_ACTION);
		noDefaultButton.addActionListener(this);
		noDefaultButton.addKeyListener(this);
		
		detailsLabel = new ParagraphCanvas(LocaleManager.pnStrings
				.getString("PN_FARM_SELECT_DETAILS"), 1);
		
		farmChoice = new Choice();
		for (int i = 0; i < farms.length; i++)
			farmChoice.add(farms[i]);
		farmChoice.addKeyListener(this); // prevent Enter and Esc from going through
        
		// Nothing assigns image before this line, so it is still null and the grid has one row.
		GridLayout rootLayout = new GridLayout((image == null) ? 1 : 2, 1);
		setLayout(rootLayout);
        
		String title = LocaleManager.pnStrings.getString("SELECT_APPLICATION_SET");
		setTitle(title);

        rootLayout.setVgap(10);
		rootLayout.setHgap(10);
		
		GridBagLayout bag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.CENTER;
        c.weighty = 1.0;
        c.weightx = 1.0;

		Panel rootL = new Panel(bag);
		
        // Add the label
		c.fill = GridBagConstraints.HORIZONTAL;
		bag.setConstraints(detailsLabel, c);
		rootL.add(detailsLabel);

        // Add the selector
		c.fill = GridBagConstraints.NONE;
		bag.setConstraints(farmChoice, c);
		rootL.add(farmChoice);
		
		Panel senderButtonL = new Panel(new PaddedFlowLayout(
				1));
		senderButtonL.add(okButton);
		senderButtonL.add(noDefaultButton);
		senderButtonL.add(cancelButton);
		
		bag.setConstraints(senderButtonL, c);
		rootL.add(senderButtonL);
		
        add(rootL);

		rootL.setBackground(SystemColor.text);
		setBackground(SystemColor.text);

		detailsLabel.setBackground(SystemColor.text);

		pack();
		Dimension size = getSize();
		// Centres the frame. A 1280x1024 screen with a 400x200 frame places it at (440, 412).
		setLocation((screenSize.width - size.width) / 2,
				(screenSize.height - size.height) / 2);
		farmChoice.requestFocus();
		addWindowListener(this);
		StringUtils.setFrameIcon(this);
     
		setResizable(false);
	}

	public void keyTyped(KeyEvent e) {
        // do nothing
	}

	public void keyReleased(KeyEvent e) {
        // do nothing
	}

	/**
	 * Enter on a button runs that button's own command, and Enter on any other control counts as
	 * OK; Escape counts as Cancel. Both are consumed so that nothing else handles them.
	 */
	public void keyPressed(KeyEvent e) {
		switch (e.getKeyCode()) {
			case KeyEvent.VK_ENTER:
				Object o = e.getSource();
				if(o instanceof Button){
					handleAction(((Button) e.getSource()).getActionCommand());
				} else {
					handleAction(OK_ACTION);
				}
				e.consume();
			break;
			case KeyEvent.VK_ESCAPE:
				handleAction(CANCEL_ACTION);
				e.consume();
				break;
		}
	}

	public void actionPerformed(ActionEvent e) {
		handleAction(e.getActionCommand());
	}

	/**
	 * Unknown commands are ignored. OK stores the choice before closing, and Cancel calls the
	 * listener before closing.
	 */
	private void handleAction(String action) {
		if (OK_ACTION.equals(action)) {
			confirmSelection();
			closeWindow();
		} else if (CANCEL_ACTION.equals(action)) {
			if (confirmListener != null)
				confirmListener.closeConfirm();
			closeWindow();
		} else if (NO_DEFAULT_ACTION.equals(action)) {
			cancelSelection();
		}
	}

	/**
	 * A waiting thread that is woken here reads null, which means no default set.
	 */
	private void cancelSelection() {
		selectedSet = null;
		synchronized (this) {
			this.notify();
		}
		closeWindow();
	}

	/**
	 * notify must run while the monitor is held, and it wakes only one of the threads waiting on
	 * this frame.
	 */
	private void confirmSelection() {
		selectedSet = farmChoice.getSelectedItem();
		synchronized (this) {
			this.notify();
		}
	}

	private void closeWindow() {
		setVisible(false);
		ThreadTracker.unregister(this, 0);
		dispose(); 
	}
    
	/**
	 * Returns null until OK or No default has run; after No default it is null again.
	 */
	public String getSelectedSet() {
		return selectedSet;
	}
    
	public void setConfirmListener(CloseConfirmListener confirmListener) {
		this.confirmListener = confirmListener;
	}

	public void windowActivated(WindowEvent e) {
        // do nothing
	}

	public void windowClosed(WindowEvent e) {
        // do nothing
	}

	/**
	 * Closing the window from its title bar takes the same path as Cancel.
	 */
	public void windowClosing(WindowEvent e) {
        handleAction(CANCEL_ACTION);
	}

	public void windowDeactivated(WindowEvent e) {
        // do nothing
	}

	public void windowDeiconified(WindowEvent e) {
        // do nothing
	}

	public void windowIconified(WindowEvent e) {
        // do nothing
	}

	public void windowOpened(WindowEvent e) {
        // do nothing
	}
}
