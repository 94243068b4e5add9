package com.pelvaro.client.Ui.application;

import com.pelvaro.client.ActiveClientTracker;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.IcaProfile2;
import com.pelvaro.client.icaprofile.IcaProfileWrapper;
import com.pelvaro.client.module.td.TdModuleListener;
import com.pelvaro.client.session.SessionFactory;
import com.pelvaro.client.util.ClientException;
import com.pelvaro.client.widgets.ReconnectFrame;

/**
 * This class manages the reconnection of a session when it drops
 * due to transport-level issues.
 * <p>
 * Tracks the number of remaining attempts to reconnect.
 * <p>
 * When the session should be reconnected, this class presents
 * a dialog indicating the next retry attempt, giving the user
 * an option to cancel reconnection.
 */

public final class SessionReconnector implements TdModuleListener {

    // Settings captured for us to reconnect with the initial profile
    private IcaProfileWrapper settings;

    private byte[] sessionData			= null;
    private boolean usesProvidedSettings = false;
    private ReconnectFrame reconnectDialog = null;
    private int retriesLeft = 0;

    public SessionReconnector (IcaProfile initialProfile) {
        initialize (initialProfile, null);
        loadRetryCount();
    }

    public SessionReconnector (IcaProfile initialProfile, byte[] sessionID) {
        initialize (initialProfile, sessionID);
        loadRetryCount();
    }

    private void initialize (IcaProfile initialProfile, byte[] itsSessionID) {
        // A profile that is already a wrapper is reused as it is and is marked as provided
        // settings. Any other profile is wrapped in a new IcaProfileWrapper.
        if (initialProfile instanceof IcaProfileWrapper) {
            settings = (IcaProfileWrapper) initialProfile;
            usesProvidedSettings = true;
        } else
            settings = new IcaProfileWrapper (initialProfile);

        sessionData = itsSessionID;
    }

    // The SessionReconnector provides access to a full settings store via
    // an IcaProfile2 object.

    // Public interface
    public IcaProfile2 getSettings() {
        return settings;
    }

    public void startReconnect() {
        // Once no retries are left, nothing is started and nothing is registered with
        // ActiveClientTracker.
        if (retriesLeft > 0) {
            Thread reconThread = new ReconnectRunnable (this);
            // The tracker registration is paired with the unregister call at the end of
            // attemptReconnect, which runs whether the attempt succeeds, fails or is cancelled.
            ActiveClientTracker.register (this);
            reconThread.start();
        }
    }

    private void attemptReconnect () {
        // The delay is never shorter than 5 seconds. For example, a stored value of 2 gives a
        // delay of 5.
        int delaySeconds = Math.max (settings.getInt ("TransportReconnectDelay", 10, 30), 5);

        String host = settings.getSettings().lookupString ("Address", null);
        reconnectDialog = new ReconnectFrame (host, delaySeconds, true);
        reconnectDialog.centerOnScreen();
        reconnectDialog.setVisible (true);

        // A false result skips the reconnect entirely, and the tracker is still unregistered.
        if (reconnectDialog.countdown (delaySeconds)) {
            // wait for period
            // try to reconnect
            // Make a new reconnector to use if things still break
            SessionReconnector newReconnector = new SessionReconnector (settings, sessionData);
            // The retry count goes down through each new reconnector. For example, with 3
            // retries the chain makes at most 3 attempts before startReconnect stops.
            newReconnector.retriesLeft = retriesLeft - 1;
            try {
                // create a new module lib and try to connect
                SessionFactory.create (settings, null, newReconnector).connect();
            }
            catch (ClientException e) { // report it and use the remaining retries
                e.printStackTrace();
                newReconnector.startReconnect();
            }
        }

        ActiveClientTracker.unregister (this, 0);
    }

    public void loadRetryCount () {
        // This call replaces any retry count already held, including one lowered by a previous
        // attempt.
        retriesLeft = settings.getSettings().getInt ("TransportReconnectRetries", 10, 3);
    }


    // Caching the useful pieces of the session
    public byte[] getSessionData() {
        return sessionData;
    }

    public void setSessionData (byte[] id) {
        sessionData = id;
    }

    public boolean isUsingProvidedSettings() {
        return usesProvidedSettings;
    }

    // Runs a reconnection attempt for the reconnect thread.
    static void runReconnect (SessionReconnector reconnector) {
        reconnector.attemptReconnect();
    }
}
