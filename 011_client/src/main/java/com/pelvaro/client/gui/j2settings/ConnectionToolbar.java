/*
 * Provides the connection toolbar strip, made up of an info button, a connect button whose label
 * and command follow the session state, a mode button shown only for modes 1 and 2, SSL and ZL
 * indicator labels, and a settings button. Settings (a0) and info (a6) clicks are handled here.
 * Connect and mode clicks go to listeners added through addConnectListener and addModeListener,
 * which receive commands a1 to a4. Once a session is attached, its state events become a
 * connect-button update queued on the AWT event thread. The string bundles are static and are
 * loaded by the first instance only.
 */
package com.pelvaro.client.gui.j2settings;

import com.pelvaro.client.Bundles;
import com.pelvaro.client.ClientStrings;
import com.pelvaro.client.gui.SessionErrorDialog;
import com.pelvaro.client.gui.StatusIndicators;
import com.pelvaro.client.gui.ToolbarView;
import com.pelvaro.client.session.Session;
import com.pelvaro.client.session.SessionObserver;
import com.pelvaro.client.session.SessionStateEvent;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public final class ConnectionToolbar extends JPanel implements ToolbarView, ActionListener, StatusIndicators, SessionObserver
{
    private final JButton connectButton = new JButton();
	private final JButton modeButton = new JButton();
    private final JButton settingsButton = new JButton();
    private final JButton infoButton;
    private final ImageIcon blankIcon =
        new ImageIcon(ClientStrings.loadImage("com/pelvaro/client/blank.gif"));
    private final ImageIcon padlockIcon =
        new ImageIcon(ClientStrings.loadImage("com/pelvaro/client/padlock.gif"));
    private final ImageIcon zlIcon =
        new ImageIcon(ClientStrings.loadImage("com/pelvaro/client/zl.gif"));
    private final JLabel sslLabel = new JLabel(blankIcon);
    private final JLabel zlLabel = new JLabel(blankIcon);
    /**
     * Mode 0 keeps the mode button hidden, and setSessionMode compares against this value to skip
     * repeated requests.
     */
    private int sessionMode = 0;
    private Session session;

    /**
     * Shared by all instances and filled once, in the first constructor that finds them null.
     */
    private static ResourceBundle bundle;
    private static ResourceBundle sessionBundle;

    public ConnectionToolbar()
    {
        super(new BorderLayout());
        
        // create toolbar
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.LINE_AXIS));
        
        // connect button
        connectButton.setActionCommand("a1");
        
        // command buttons
        infoButton = new JButton(new ImageIcon(ClientStrings.loadImage("com/pelvaro/client/smallica.gif")));
        toolbar.add(Box.createRigidArea(new Dimension(2, 16)));
        toolbar.add(infoButton);
        toolbar.add(Box.createRigidArea(new Dimension(2, 16)));
        toolbar.add(connectButton);
        toolbar.add(modeButton);
        modeButton.setVisible(false);        
        toolbar.add(Box.createHorizontalGlue());
        toolbar.addSeparator();
        toolbar.add(this.zlLabel);
        toolbar.addSeparator();
        toolbar.add(this.sslLabel);
        toolbar.addSeparator();
        toolbar.add(settingsButton);
        toolbar.add(Box.createRigidArea(new Dimension(2, 16)));
        infoButton.setActionCommand("a6");
        infoButton.addActionListener(this);
        settingsButton.setActionCommand("a0");
        settingsButton.addActionListener(this);

        this.add(new SeparatorPanel(), BorderLayout.NORTH);
        this.add(toolbar, BorderLayout.SOUTH);
        
        // The bundles must be loaded before setConnectText and the settings label below. Otherwise
        // localize would fall back to the raw key, and bundle.getString would be called on null.
        if ( null == bundle )
        {
            Bundles.load();
            sessionBundle = Bundles.commonBundle;
            bundle = Bundles.bundle;
        }
        
        this.setConnectText("CONNECT");
        
        // force the mode button to be updated for the initial mode
        int curMode = sessionMode;
        // With -1 stored, the equality check in setSessionMode cannot match 0, so its switch runs
        // and hides the button.
        sessionMode = -1; 
        setSessionMode(curMode);
        this.settingsButton.setText(bundle.getString("SETTINGS"));
    }
    
    public JComponent getComponent()
    {
        return this;
    }
    
    public void addConnectListener(ActionListener listener)
    {
        connectButton.addActionListener(listener);
    }
    
	public void addModeListener(ActionListener listener) 
    {
		modeButton.addActionListener(listener);
	}

    /**
     * Modes 1 and 2 show the button with frame or embed text and commands a3 or a4. Any other mode
     * is recorded without touching the button.
     */
    public void setSessionMode(int mode)
    {
        if ( mode == sessionMode )
            return;

        switch ( mode )
        {
        case 0: 
        	modeButton.setVisible(false);
            break;
            
        case 1:
            modeButton.setText(sessionBundle.getString("SESSION_FRAME"));
            modeButton.setActionCommand("a3");
            modeButton.setVisible(true);
            modeButton.invalidate();
            break;

        case 2:
            modeButton.setText(sessionBundle.getString("SESSION_EMBED"));
            modeButton.setActionCommand("a4");
            modeButton.setVisible(true);
            modeButton.invalidate();
            break;
        }
        
        sessionMode = mode;
    }
    
    /**
     * A toolbar observes at most one session, and a second attach throws IllegalStateException.
     * Registering as observer is what routes state changes to onSessionStateChanged.
     */
    public void attachSession(Session session)
    {
        if ( this.session != null )
            throw new IllegalStateException();
        this.session = session;
        session.addObserver(this);
    }
    
    public void setSettingsVisible(boolean visible)
    {
    	settingsButton.setVisible(visible);
    }

    /**
     * Called when something changes in the session.
     */
    public void onSessionStateChanged(SessionStateEvent ev)
    {
        String text;
        String actionCommand;
        boolean enabled;
    	// States 0 and 3 map to CONNECT/a1 and DISCONNECT/a2. States 1, 2 and 4 disable the button
    	// at once and queue a null text and command. Other states return without any change.
    	switch (ev.getState())
    	{
        case 0:
            text = "CONNECT";
            actionCommand = "a1";
            enabled = true;
            break;

        case 1:
        case 2:
        case 4:
            connectButton.setEnabled(false);
            text = null;
            actionCommand = null;
            enabled = false;
            break;

        case 3:
            text = "DISCONNECT";
            actionCommand = "a2";
            enabled = true;
            break;

        default:
            return;
    	}
    	// invokeLater queues the update to run on the AWT event thread, after any events already
    	// waiting there.
    	EventQueue.invokeLater(new DeferredButtonUpdate(this, text, actionCommand, enabled));
    }
    
    private void setConnectText(String actionKey)
    {
        connectButton.setText(this.localize(actionKey));	
    }
    
    public void setConnectEnabled(boolean enabled)
    {
        connectButton.setEnabled(enabled);        
    }
    
    public void setSslIndicator(boolean enabled)
    {
        // The icon and tooltip change together, with the blank icon standing in when the indicator
        // is off.
        sslLabel.setIcon(enabled ? padlockIcon : blankIcon);
        sslLabel.setToolTipText(enabled ? sessionBundle.getString("SSL_ON") : sessionBundle.getString("SSL_OFF"));
    }

    public void setZlIndicator(boolean enabled)
    {
        zlLabel.setIcon(enabled ? zlIcon : blankIcon);
        zlLabel.setToolTipText(enabled ? sessionBundle.getString("ZL_ON") : sessionBundle.getString("ZL_OFF"));
    }

    public void actionPerformed(ActionEvent ev)
    {
        String command = ev.getActionCommand();
        
        // Only settings and info are handled here; commands a1 to a4 are handled by listeners that
        // callers register.
        if (command == "a0")
        {
            SettingsDialog.show(this.getParent());
        }
        else if (command == "a6")
        {
            Session s = this.session;
            // The info dialog appears only when a session is attached and reports connected;
            // otherwise the click does nothing.
            if (s != null && s.isConnected())
            {
                SessionErrorDialog dialog = new SessionErrorDialog(s);
                JOptionPane.showMessageDialog(ClientStrings.getParentFrame(this), dialog, dialog.getDialogTitle(), JOptionPane.PLAIN_MESSAGE);
            }
        }
    }
    
    /**
     * 
     * @param code the local key
     * @return the localized string
     */
    private String localize(String code)
    {
    	// Falls back to the key itself while the static bundle is still unset.
    	if ( bundle == null )
    		return code;
        return bundle.getString(code);
    }
    
    /**
     * Static hooks give other classes in this package access to the connect-button text and to the
     * button itself.
     */
    static void updateConnectText(ConnectionToolbar toolbar, String connectKey) {
		toolbar.setConnectText(connectKey);
	}

	static JButton getConnectButton(ConnectionToolbar toolbar) {
		return toolbar.connectButton;
	}

}
