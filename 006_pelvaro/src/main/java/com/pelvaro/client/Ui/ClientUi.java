package com.pelvaro.client.Ui;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.Locale;

import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.session.Session;

/** Interface for a user interface for a client
 */
public interface ClientUi {
    /**
     * The only values setState accepts. Callers pass these constants rather than raw numbers.
     */
    public final static int STATE_DISCONNECTED = 0;
    public final static int STATE_CONNECTING   = 1;
    public final static int STATE_CONNECTED    = 2;

    /** Returns the component that the UI uses for on-screen display
     * @return The UI component for display.
     */
    Component getComponent();

    /** Sets the locale.
     * @param locale The locale to set.
     */
    void setLocale(Locale locale);

    /** Sets the profile for the UI.
     * @param profile The profile.
     */
    void setProfile(IcaProfile profile);

    /** Enable/disable the UI
     * @param flag True to enable.
     */
    void setEnabled(boolean flag);

    /** Add an action listener.
     * @param listener The listener.
     */
    void addActionListener(ActionListener listener);

    /** Remove an action listener.
     * @param listener The listener.
     */
    void removeActionListener(ActionListener listener);

    /** Sets the state of the UI to STATE_DISCONNECTED, STATE_CONNECTING, or
     * STATE_CONNECTED, as defined as constants.
     * @param connectState The state to set.
     */
    void setState(int connectState);

    /** Sets the session for the UI.
     * @param session The session.
     */
    void setSession(Session session);
}
