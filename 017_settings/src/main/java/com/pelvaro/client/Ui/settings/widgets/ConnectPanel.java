package com.pelvaro.client.Ui.settings.widgets;

import com.pelvaro.client.ClientFlags;
import com.pelvaro.client.ClientResources;
import com.pelvaro.client.Ui.ConnectCallback;
import com.pelvaro.client.Ui.ConnectionView;
import com.pelvaro.client.Ui.settings.SettingsDialog2;
import com.pelvaro.client.icaprofile.EditableIcaProfile;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.WrappedIcaProfile;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A container for a full set of controls required to connect to a server.
 * The panel contains exactly three controls, split into cells:<ul>
 * <li>Connect: a cell containing a button that, when pressed, asks the
 *     callback to connect to a server.  Once connected, the button becomes a
 *     "disconnect" button.</li>
 * <li>Status: a cell containing only a text label describing the status of the
 *     connection attempt.</li>
 * <li>Settings: a cell containing a button that, when pressed, opens a
 *     window to edit various parameters related to the connection.</li>
 * </ul>
 * The cells are laid out in a single row by a {@link GridBagLayout}; only the
 * status cell takes extra horizontal space.
 */
public final class ConnectPanel
		extends Panel implements ActionListener, ConnectionView {

    /**
     * The three constants cover the full int range and zero.
     */
    private static final int MIN_INT = 0x80000000; //  -2147483648
    private static final int ZERO = 0x0;           // 0
    private static final int MAX_INT = 0x7fffffff; //  2147483647
	//============================================================= State
	/**
	 * The panel containing the 'Connect'/'Disconnect' button.  The 'initial'
	 * state of 'Connect' is when there is not active connection.  Once a
	 * connection is made, its label changes to 'Disconnect' and its function
	 * to closing the connection.
	 */
	private Panel buttonPanel;
	
	/** Status text is updated as attempts are made by the ica client. */
	private Label statusLabel;
	
	/** The panel in which the 'Settings' button is hosted. */
	private Panel settingsPanel;
	
	/** The cell containing the panel of the 'Connect'/'Disconnect' button. */
	private CellPanel connectCell;
	
	/** The cell containing the status widget */
	private CellPanel statusCell;
	
	/** The cell containing the 'settings' widget */
	private CellPanel settingsCell;
	
	/** Ask the client to 'connect' or 'disconnect' depending on the mode */
	private Button connectButton;
	
	/** Open the settings window */
	private Button settingsButton;
	
	/**
	 * GridBagConstraints to be used with {@link #layout} for the connect and
	 * settings cells.
	 */
	private GridBagConstraints constraints;
	
	/** The layout of this panel */
	private GridBagLayout layout;
	
	/** Supplied at construction time. */
	private IcaProfile profile;
	
	/** Whether the client is currently connected. */
	private boolean connected;
	
	/** What to do when a button is actually pressed. */
	private ConnectCallback connectCallback;
	
	private static ResourceBundle bundle;
	
	/** Set while the settings window is open. */ 
	private volatile boolean settingsOpen = false;

	//========================================================= Behaviour
	/**
	 * Create a new connect panel.
	 * 
	 * @param given The configuration associated with the target server.
	 * @param locale The locale whose labels must be shown.  The labels are
	 *            loaded only once, by the first panel created.
	 */
	public ConnectPanel(
			IcaProfile given, Locale locale) {
		super(new GridBagLayout());
		
		// The bundle is static, so the locale given to the first panel applies to every later
		// panel.
		if (bundle == null) {
		    ClientResources.load(locale);   
		    bundle = ClientResources.bundle;
		}
		
		layout = (GridBagLayout) getLayout();
		constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.fill = GridBagConstraints.BOTH;
		// The status cell's constraints are cloned before weightx changes, so only that cell takes
		// extra width.
		final GridBagConstraints status =
				(GridBagConstraints) constraints.clone();
		
		// The connect button gets its own panel, using a BorderLayout.
		constraints.weightx = 0;
	    buttonPanel = new Panel(new BorderLayout());
	    connectButton = new Button(bundle.getString("CONNECT"));
	    connectButton.addActionListener(this);
		buttonPanel.add(connectButton);
		connectCell = new CellPanel(buttonPanel);
		add(connectCell);
		layout.setConstraints(connectCell, constraints);

		status.weightx = 5;
		statusLabel = new Label("");
		statusCell = new CellPanel(statusLabel);
		add(statusCell);
		layout.setConstraints(statusCell, status);
		
		// Same for the settings button.
		settingsPanel = new Panel(new BorderLayout());
		settingsButton = new Button(bundle.getString("SETTINGS"));
		settingsButton.addActionListener(this);
		settingsPanel.add(settingsButton);
		settingsCell = new CellPanel(settingsPanel);
		add(settingsCell);
		layout.setConstraints(settingsCell, constraints);
		
		// A wrapped profile is unwrapped so the settings dialog can be given the editable profile
		// inside it.
		profile = given instanceof WrappedIcaProfile
				? ((WrappedIcaProfile) given).unwrap()
				: given;
		
		profile = given instanceof WrappedIcaProfile
				? ((WrappedIcaProfile) given).unwrap()
				: given;
	}
	
    /**
	 * Assign a callback that will be invoked when the connect button is
	 * pressed.
	 * 
	 * @param newConnect A valid callback reference
	 */
	public void setConnectCallback(
			ConnectCallback newConnect) {
		connectCallback = newConnect;
	}
	
	/**
	 * Label the button 'Connect' or 'Disconnect' according to whether the
	 * client is connected, and enable it again.
	 * 
	 * @param isConnected Whether the client is connected.
	 */
	public void setConnected(boolean isConnected) {
		// Detach the button while its label changes when the flag asks for
		// it, so the cell's content is laid out again.
		final boolean reparent = ClientFlags.supportsReparenting();
		// The button is taken off and put back when reparenting is supported, so its panel lays it
		// out again with the new label; otherwise only the button is invalidated.
		if (reparent) buttonPanel.remove(connectButton);

		connected = isConnected;
		if (connected) {
		    connectButton.setLabel(bundle.getString("DISCONNECT"));
		} else {
		    connectButton.setLabel(bundle.getString("CONNECT"));
		}
		
		// The button is enabled here because actionPerformed disables it until the connection
		// state is known.
		connectButton.setEnabled(true);
		if (reparent) {
			buttonPanel.add(connectButton);
		} else {
			connectButton.invalidate();
		}
		validate();
		repaint();
	}
	
	/**
	 * Enable or disable the connect button.  This does not change its label.
	 * 
	 * @param isConnectable Whether the button can be pressed
	 */
	public void setConnectable(boolean isConnectable) {
	    connectButton.setEnabled(isConnectable);
	}
	
	/**
	 * Show or hide the settings button.
	 * 
	 * @param available Whether the settings cell is shown
	 */
	public void setSettingsAvailable(boolean available) {
	    
        // The cell is always removed first, so calling this with true twice does not add it twice.
        remove(settingsCell);
        // Attach settings button only as necessary.
	    if (available) {
	        add(settingsCell);
	        layout.setConstraints(settingsCell, constraints);
	    }
	}
	
    /**
     * Update the label so the user knows what just happened.  This operation
     * invalidates its associated cell so it is laid out again.
     * 
     * @param newStatus The new status of the connection
     */
	public void setStatusText(String newStatus) {
	    statusLabel.setAlignment(Label.CENTER);
	    statusLabel.setText(newStatus);
		statusCell.invalidate();
		validate();
	}
	
	/**
	 * Show the message as the status text.
	 */
	public void setMessage(String message) {
	    setStatusText(message);
    }
	
	//===================================================== ActionListener
	/**
	 * Handles both the connect/disconnect and the settings buttons.
	 * 
	 * @param event An action event
	 */
	public void actionPerformed(ActionEvent event) {
		final Object source = event.getSource();
		// settingsOpen stops a second window from being opened while this handler is still
		// waiting.
		if (source == settingsButton && !settingsOpen) {

			// Prevent opening several settings windows at once.
			settingsOpen = true;
			Window settingsWindow = null;
			try {
				// A profile that is not an EditableIcaProfile fails the cast, so no window opens
				// and the wait loop ends at once.
				settingsWindow = new SettingsDialog2(
						getParent(), (EditableIcaProfile) profile);
			} catch (ClassCastException ccx) {
				// Profiles that cannot be edited open no settings window.
			}
			
			// The loop checks the window once a second until it closes; if it runs on the event
			// thread, other events wait until the loop ends.
			while (settingsWindow != null && settingsWindow.isShowing()) {
				try { Thread.sleep(1000); } 
				catch (InterruptedException swallowed) {}
			}
			
			// connectCallback is checked for null here, as in the connect branch.
			if (connectCallback != null) connectCallback.onSettingsClosed();
			settingsOpen = false;
		} else if (source == connectButton && connectCallback != null) {
			// The button stays disabled until setConnected or setConnectable is called again.
			connectButton.setEnabled(false);
			connectCallback.requestConnect(!connected);
		} 
	}
}
