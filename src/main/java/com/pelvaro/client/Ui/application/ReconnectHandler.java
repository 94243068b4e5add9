package com.pelvaro.client.Ui.application;

import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.icaprofile.DelegatingProfile;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.icaprofile.IcaProfileWriter;
import com.pelvaro.client.module.td.ReconnectListener;
import com.pelvaro.client.session.SessionManager;
import com.pelvaro.client.util.LocalizedException;
import com.pelvaro.client.util.ScreenBounds;
import com.pelvaro.client.widgets.ReconnectFrame;

/**
 * Runs a limited chain of reconnect attempts: each successful wait hands the session a fresh
 * handler with one retry fewer, until the count reaches zero.
 */
public final class ReconnectHandler implements ReconnectListener
{
    /**
     * Profile details used when reconnecting.
     */
    private DelegatingProfile profile;

    /**
     * ICA connector's saved data
     */
    private byte[] savedData = null;

    /**
     * Whether the given profile was already a delegating profile.
     */
    private boolean fromHandler = false;

    private ReconnectFrame retryDialog = null;

    private int retriesLeft = 0;

    // The ICA session manager
    private final SessionManager session;

    /**
     * Creates a handler without saved data.
     */
    public ReconnectHandler(SessionManager manager, IcaProfileReader profile)
    {
        session = manager;
        setProfile(profile, null);
        onEstablished();
    }

    /**
     * Creates a handler with the given saved data.
     */
    public ReconnectHandler(SessionManager manager, IcaProfileReader profile,
            byte[] savedData)
    {
        session = manager;
        setProfile(profile, savedData);
        onEstablished();
    }

    private void setProfile(IcaProfileReader prof, byte[] data)
    {
        // Reuse a delegating profile, otherwise wrap the given one.
        if (prof instanceof DelegatingProfile) {
            profile = (DelegatingProfile) prof;
            // Records that the profile arrived already wrapped, which is true for handlers built
            // by tryReconnect.
            fromHandler = true;
        } else {
            profile = new DelegatingProfile(prof);
        }

        savedData = data;
    }

    // Overridden
    public IcaProfileWriter getProfile()
    {
        return profile;
    }

    // Overridden
    public void onTransportFailure()
    {
        // With no retries left, nothing starts and the session stays down.
        if (retriesLeft > 0) {
            Thread thread = new ReconnectThread(this);
            // The tracker is attached before the thread starts, and tryReconnect always detaches,
            // including after a failed connect.
            ThreadTracker.register(this);
            thread.start();
        }
    }

    void tryReconnect()
    {
        long delay = profile.getInt("TransportReconnectDelay", 10, 30);
        // A delay below 5 is raised to 5, so a configured 0 still waits 5.
        if (delay < 5) {
            delay = 5;
        }

        String addr = profile.getDelegate().getString("Address", null);
        retryDialog = new ReconnectFrame(addr, (int)delay, true);

        // Position window on screen
        ScreenBounds.centerOnComponent(retryDialog, null);
        retryDialog.setVisible(true);

        // False means the wait ended without a go-ahead to reconnect; no new handler is made.
        if (retryDialog.waitForReconnect((int)delay)) {
            // Create a handler with one retry fewer.
            ReconnectHandler reconnect = new ReconnectHandler(session, profile, savedData);

            // Set after construction because the constructor resets the count from the
            // profile.
            reconnect.retriesLeft = retriesLeft - 1;
            try {
                // Replace original profile with the reconnect profile
                session.setProfile(profile);
                // Set reconnect handler
                session.setModule(reconnect);
                session.connect();
            } catch (LocalizedException e) {
                // Reconnect failed; report it and use the remaining retries.
                e.printStackTrace();
                reconnect.onTransportFailure();
            }
        }
        ThreadTracker.unregister(this, 0);
    }

    // Overridden
    public void onEstablished()
    {
        // Read the retry count from the wrapped profile.
        retriesLeft = profile.getDelegate().getInt("TransportReconnectRetries", 10, 3);
    }

    // Overridden
    public byte[] getHandshake()
    {
        return savedData;
    }

    // Overridden
    public void onReceive(byte[] data)
    {
        savedData = data;
    }

    // Overridden
    public boolean isReconnectEnabled()
    {
        return fromHandler;
    }
}
