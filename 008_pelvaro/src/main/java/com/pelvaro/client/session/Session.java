/*
 * Owns the UI pieces of one session: the display surface, the connecting progress dialog, proxy
 * dialogs built on the surface's canvas, and the profile and name under which the window position
 * is stored. The constructor builds the dialog with a CancelListener, so cancelling closes it.
 * SessionHandler later adds its own listener and reports progress through getConnectingDialog.
 * Every message, confirm and error call uses the surface's canvas as its parent.
 */
package com.pelvaro.client.session;

import com.pelvaro.client.ClientSettingKeys;
import com.pelvaro.client.LocaleStrings;
import com.pelvaro.client.Ui.ReadyState;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.IcaProfile2;
import com.pelvaro.client.io.net.ip.ProxyDialogs;
import com.pelvaro.client.widgets.ConnectionProgressFrame;
import com.pelvaro.client.widgets.ErrorDialog;
import com.pelvaro.client.widgets.MessageDialogs;
import com.pelvaro.client.widgets.ProgressView;

import java.applet.Applet;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

/**
 * Holds the session-scoped objects: the display surface, the connecting dialog, the profile and the
 * network settings.
 */
public class Session implements ClientSettingKeys 
{
    private com.pelvaro.client.Ui.DisplaySurface frame;
    /**
     * This is null once disposeDialog has run, so every user checks for null.
     */
    private ConnectionProgressFrame connectingDialog;
    private IcaProfile profile;
    private String sessionName;
    private ProxyDialogs networkInfo;
    
    /**
     * Leaves every field null for subclasses; nothing in this class sets them afterwards.
     */
    protected Session()
    {}

    /**
     * The frame must be non-null, because its canvas parents the proxy dialogs. The dialog is
     * created last, after the session name has been stored.
     */
    Session(com.pelvaro.client.Ui.DisplaySurface frame, final String sessionName, final IcaProfile profile) {
        this.profile = profile;
        this.sessionName = sessionName;
        this.frame = frame;
        this.networkInfo = new ProxyDialogs(frame.getCanvas());
        this.connectingDialog = createConnectingDialog(sessionName);
    }

    private ConnectionProgressFrame createConnectingDialog(final String sessionName)
    {
        final ActionListener cancel = new CancelListener(this, null);
        // The session name fills placeholder {0} of the localized connecting text.
        final String message = MessageFormat.format(LocaleStrings.engineStrings.getString("ENG_CONNECTING_TO"), new Object[] { sessionName });
        return new ConnectionProgressFrame(cancel, message);
    }

    public ProxyDialogs getNetworkInfo()
    {
        return this.networkInfo;
    }

    public com.pelvaro.client.Ui.DisplaySurface getFrame()
    {
        return this.frame;
    }

    public ProgressView getConnectingDialog()
    {
        return this.connectingDialog;
    }

    public void setStatus(final String text, final boolean hourglass, final int part)
    {
        this.frame.setStatusPart(text, hourglass, part);
    }

    public void showInfo(final String text, final String title)
    {
        MessageDialogs.showWarning(this.frame.getCanvas(), text, title);
    }

    public void showWarning(final String text, final String title)
    {
        MessageDialogs.showInformation(this.frame.getCanvas(), text, title);
    }

    public boolean askConfirm(final String message, final String title)
    {
        return MessageDialogs.confirmYesNo(this.frame.getCanvas(), message, title);
    }

    public void showError(final Throwable exception)
    {
        this.showError(exception, false);
    }

    /**
     * The connecting dialog is only hidden here, not closed, before ErrorDialog opens. The fatal
     * flag is passed through unchanged.
     */
    public void showError(final Throwable exception, final boolean fatal)
    {
        if (this.connectingDialog != null) {
            this.connectingDialog.setVisible(false);
        }
        ErrorDialog.showError(this.frame.getCanvas(), exception, fatal);
    }

    /**
     * The position is written only when the surface reports that it is focus traversable.
     */
    protected void saveWindowPosition()
    {
        if (this.frame.isFocusTraversable()) {
            this.writeWindowPosition();
        }
    }

    void attachController(final ReadyState controller)
    {
        this.frame.setReadyState(controller);
    }

    /**
     * The prompt key depends on whether the surface is an Applet. The result is the yes/no answer
     * from MessageDialogs.
     */
    boolean confirmClose()
    {
        final String message = LocaleStrings.engineStrings.getString((this.frame instanceof Applet) ? "ENG_APPLET_CLOSE_CONNECTION_CONFIRM" : "ENG_CLOSE_CONNECTION_CONFIRM");
        return this.askConfirm(this.sessionName, message);
    }

    /**
     * Only an IcaProfile2 can store values. The coordinates go under the ui section and the
     * session name, using the same keys SessionFactory2 reads at startup, and are flushed at once.
     */
    private void writeWindowPosition()
    {
        final Point location = this.frame.getCanvas().getLocation();
        if (this.profile instanceof IcaProfile2) {
            final IcaProfile2 profile = (IcaProfile2)this.profile;
            profile.setValue("ui", this.sessionName, "WindowXPos", String.valueOf(location.x), true);
            profile.setValue("ui", this.sessionName, "WindowYPos", String.valueOf(location.y), true);
            profile.flush();
        }
    }

    /**
     * Repeat calls do nothing, because the field is cleared after the dialog is closed.
     */
    private void disposeDialog()
    {
        if (this.connectingDialog != null) {
            this.connectingDialog.close();
            this.connectingDialog = null;
        }
    }

    /**
     * This is the package entry point CancelListener uses to close the dialog.
     */
    static void closeConnectingDialog(final Session session)
    {
        session.disposeDialog();
    }
}
