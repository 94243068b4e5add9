package com.pelvaro.client.session;

import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.LifeCycleTracker;
import com.pelvaro.client.ResourceLocator;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.ProfileSession;
import com.pelvaro.client.Ui.CloseHandler;
import com.pelvaro.client.Ui.DrawContext;
import com.pelvaro.client.Ui.StatusSink;
import com.pelvaro.client.Ui.application.ConnectionProgressFrame;
import com.pelvaro.client.Ui.application.ICAFrame;
import com.pelvaro.client.widgets.Dialogs;
import com.pelvaro.client.widgets.ExceptionDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

/**
 * A handle to an application's user interface 
 */
public class Session implements ConfigurableItem {
    /** Interface to the application's primary user interface */
    private DrawContext display;
    /** User interface for connect/reconnect events */
    private ConnectionProgressFrame connectingDialog;
    /** ICAFile being used */
    private IcaProfile profile;
    /** Title of the connection/display */
    private String title;
    
    /**
     * Prevents direct instatiation (does nothing)
     */
    protected Session() {
        
    }
    
    /**
     * Creates a (default) ConnectingDialog and other support necessary to interact with the user
     * @param display container of the UI
     * @param sessionName name(title) of the session (should be unique)
     * @param profile ICA file
     * 
     */
    Session(Container display, String sessionName, IcaProfile profile) {
        // Rejected before any field is set. The cast below and the Component casts in the dialog
        // methods rely on this check.
        if (!(display instanceof DrawContext)) {
            throw new IllegalArgumentException(
                    "Cannot create a display without providing an ICADisplay");
        }
        this.profile = profile;
        this.title = sessionName;
        this.display = (DrawContext)display;

        // The dialog's cancel listener can later dispose it and set this field to null, so
        // getDialog may return null afterwards.
        this.connectingDialog = createConnectingDialog(sessionName);
    }

    /**
     * Creates a progress dialog for the current session
     * @param sessionName tagname of the session
     * @return progress dialog
     */
    private ConnectionProgressFrame createConnectingDialog(String sessionName) {
        ActionListener listener = new CancelListener();
        // The session name fills the {0} argument of the localized ENG_CONNECTING_TO pattern.
        String message = MessageFormat.format(ResourceLocator.engineStrings
                .getString("ENG_CONNECTING_TO"), new Object[] {sessionName});
        return new ConnectionProgressFrame(listener, message);
    }    
    
    /**
     * Gets the associated display
     * @return display if one has been assigned, null otherwise.
     */
    public DrawContext getDisplay() {
        return display;
    }

    /**
     * Gets the dialog presented (if any) to report the status of this session.
     * @return the dialog, or null
     */
    public StatusSink getDialog() {
        // Null after cancel has closed the dialog, and callers in the stack check for that.
        return connectingDialog;
    }

    /**
     * Post a status update message (ignored)
     * @param status status update message
     */
    public void showStatus(@SuppressWarnings("unused") String status) {
    }

    /**
     * Notify user about the bitmap cache freeze status
     * @param message message to be displayed to the user
     * @param cacheFreezeEnabled <code>true</code> if flag is enabled
     */
    public void notifyUser(String message, boolean cacheFreezeEnabled, int fadeTimeMS) {
        // display is null only for a Session made through the protected no-argument constructor.
        display.notifyUser(message, cacheFreezeEnabled, fadeTimeMS);
    }

    /**
     * Show an alert dialog box with some message
     * @param caption title shown in the dialog box
     * @param message error message to be shown
     */
    public void showMessage(String caption, String message) {
        // The constructor only accepts a Container, so for any Session built through it display is
        // also a Component and can own the dialog.
        Dialogs.showError((Component) display, caption, message);
    }

    /**
     * Show a warning dialog box with some message
     * @param caption title shown in the dialog box
     * @param message warning message to be shown
     */
    public void showWarning(String caption, String message) {
        Dialogs.showWarning((Component) display, caption, message);
    }

    /**
     * Asks the user a question
     * @param caption question dialog's title
     * @param message question presented to the user
     * @return <code>true</code> if user clicked 'Yes', <code>false</code> otherwise
     */
    public boolean confirm(String caption, String message) {
        return Dialogs.confirmYesNo((Component) display, caption, message);
    }

    /**
     * Show a fatal exception dialog with exception details
     * @param t exception to be shown
     */
    public void showException(Throwable t) {
        ExceptionDialog.showException((Component) display, t);
    }

    /**
     * Class to listen for cancel events and close the connecting dialog
     * @see java.awt.event.ActionListener
     */
    private class CancelListener implements ActionListener {
        /**
         * Perform Cancel actions
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent e) {
            // Only the cancel command closes the dialog and unregisters. Other action commands are
            // ignored here.
            if (e.getActionCommand() == "CANCEL") {
                closeDialog();
                // Unregisters this listener object, not the Session, from LifeCycleTracker after
                // the dialog is gone.
                LifeCycleTracker.unregister(this, 0);
            }
        }

        /**
         * Closes a connectingDialog
         */
        private synchronized void closeDialog() {
            // The null check makes a repeated cancel harmless: the first one disposes the dialog
            // and clears the field, and later ones find null.
            if (getConnectingDialog(Session.this) != null) {
                getConnectingDialog(Session.this).dispose();
                setConnectingDialog(Session.this, null);
            }
        }
    }   
    
    /**
     * perform all actions needed after disconnection of the session
     */
    protected void onDisconnected() {
        // Only a frame the session created itself has its position saved. A container supplied by
        // the caller is left alone.
        if (display instanceof ICAFrame) {
            saveWindowPosition();
        }
    }
    
    /**
     * Save the window position to profile
     */
    private void saveWindowPosition() {
        Point windowLocation = ((Container) display).getLocation();
        // Only a ProfileSession can write options back. Other profiles are not persisted.
        if (profile instanceof ProfileSession) {
            ProfileSession profileSession = ((ProfileSession)profile);
            // These are the same "ui" section, title and key names that
            // DisplayFactory.getWindowPosition reads, so the next launch with this title reopens
            // at this position.
            profileSession.setOptionIn("ui", title, "WindowXPos",
                    String.valueOf(windowLocation.x), true);
            profileSession.setOptionIn("ui", title, "WindowYPos",
                    String.valueOf(windowLocation.y), true);
            // Saved once, after both coordinates are set.
            profileSession.saveAll();
        }
    }
    
    /**
     * register the Session for detecting Close events
     * @param handler - closeHandler to be registered
     * 
     */
    void registerListener(CloseHandler handler) {
        // Only an ICAFrame can report close requests. With any other container no handler is set
        // and closeConfirm is not reached from a window close.
        if (display instanceof ICAFrame) {
            ((ICAFrame)display).setCloseHandler(handler);
        }
        
    }
    
    /**
     * confirm closing of the session with confirmation dialog
     * @return <code>true</code> if user confirm the close
     * 
     */
    boolean confirmClose() {
        String message = ResourceLocator.engineStrings.getString("ENG_CLOSE_CONNECTION_CONFIRM");
        // The session title doubles as the caption of the confirmation dialog.
        return confirm(title, message);
    }
    
    /**
     * Get the connection dialog of the session instance
     * @param session get dialog from this session
     * @return connection dialog
     * 
     */
    static ConnectionProgressFrame getConnectingDialog(Session session) {
        // Static accessors let CancelListener read and clear the dialog field of its enclosing
        // Session.
        return session.connectingDialog;
    }
    
    /**
     * Set the connection dialog in the session instance
     * @param session set dialog to this session
     * @param dialog set this dialog instance
     */
    static void setConnectingDialog(Session session, ConnectionProgressFrame dialog) {
        session.connectingDialog = dialog;
    }
}
