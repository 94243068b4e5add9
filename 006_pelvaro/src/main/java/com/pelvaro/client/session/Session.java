package com.pelvaro.client.session;

import com.pelvaro.client.icaprofile.IcaProfile;
import java.util.Observer;

/**
 * Facade over a client session: holds the profile, display, transport and
 * listeners, and creates the underlying ClientSession stack on start.
 */
public final class Session {

    SessionStateNotifier eventQueue;
    ClientSession stack;
    private IcaProfile profile;
    private SessionConnection display;
    private com.pelvaro.client.module.td.InputEventListener transport;
    private com.pelvaro.client.io.hid.HidDispatcher hidDispatcher;
    DisplayStateNotifier displayStateListeners;
    SeamlessEventListeners seamlessListeners;
    ForwardingObservable observers;
    private String label;
    volatile boolean closing ;

    /** Creates the listener collections and registers the session state handler */
    public Session() {
        // The notifiers must exist before the first state event and the handler registration
        // below.
        eventQueue = new SessionStateNotifier();
        displayStateListeners = new DisplayStateNotifier();
        seamlessListeners = new SeamlessEventListeners(this);
        observers = new ForwardingObservable();
        closing = false;

        // State 0 is published before the state handler is added, so that handler never sees this
        // first event.
        eventQueue.onSessionStateChanged(new SessionState(this, 0));

        this.addEventListener(new SessionStateHandler(this));
    }

    /** Sets the profile directly */
    public void setProfile(final IcaProfile profile) {
        this.profile = profile;
    }

    /**
     * @return the ICA profile
     */
    public IcaProfile getProfile() {
        return profile;
    }

    /** Sets the display */
    public void setDisplay(final SessionConnection display) {
        this.display = display;
    }

    /** Sets the transport */
    public void setTransport(final com.pelvaro.client.module.td.InputEventListener transport) {
        this.transport = transport;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    /** Creates the stack, attaches all listeners and starts it. */
    public void start() throws com.pelvaro.client.util.ConnectionException {
        // sanity checks
        if (null != stack) {
            throw new IllegalStateException("stack");
        }
        if (null == display) {
            throw new IllegalStateException("display");
        }
        if (null == profile) {
            throw new IllegalStateException("profile");
        }
        if (null == hidDispatcher) {
            throw new IllegalStateException("input");
        }
        // With no transport set, a ReconnectHandler is used, and it stays set for later starts.
        if (null == transport) {
            transport = new com.pelvaro.client.Ui.application.ReconnectHandler(this, profile);
        }

        // State 1 is published before the stack exists.
        eventQueue.onSessionStateChanged(new SessionState(this, 1));

        try {
            stack = ClientSessionFactory.create(profile, display, transport);
            // All listeners are attached before stack.start so no early event is lost.
            stack.addStateListener(eventQueue);
            stack.addEventListener(displayStateListeners);
            stack.addSeamlessListener(seamlessListeners);
            stack.addObserver(observers);
            stack.addUiListener(hidDispatcher);
            // Added after eventQueue, so it runs after the main state listener has seen the state
            // 0 change, if the stack keeps that order.
            stack.addStateListener(new SessionTeardownHandler(this));
            stack.start();
        } catch (ConnectionCancelledException ex) {
            // A cancelled connect is not rethrown: it only moves the session back to state 0.
            eventQueue
                    .onSessionStateChanged(new SessionState(this, 0));

        } catch (com.pelvaro.client.util.ConnectionException ex) {
            // Other connection failures also move back to state 0, then reach the caller.
            eventQueue
                    .onSessionStateChanged(new SessionState(this, 0));
                throw ex;
        }
    }

    /** Register a session observer */
    public void addObserver(final Observer observer) {
        observers.addObserver(observer);
    }

    /** Stop an observer from tracking the session */
    public void removeObserver(final Observer observer) {
        observers.deleteObserver(observer);
    }

    /** Stops this Session */
    public void stop() {
        // Stopping before start, or after teardown, does nothing.
        if (null == stack)
            return;
        // State 4 is published before abort, so listeners see it before any state the abort
        // causes.
        eventQueue.onSessionStateChanged(new SessionState(this, 4));

        stack.abort();
    }

    public com.pelvaro.client.io.hid.HidDispatcher getHidDispatcher() {
        return hidDispatcher;
    }

    /**
     * The dispatcher can be set only once and never to null; start needs it.
     */
    public void setHidDispatcher(final com.pelvaro.client.io.hid.HidDispatcher hidDispatcher) {
        if (null == hidDispatcher)
            throw new IllegalArgumentException("HID Dispatcher cannot be null");
        if (null != this.hidDispatcher)
            throw new IllegalStateException("Already have a HID Dispatcher");
        this.hidDispatcher = hidDispatcher;
    }

    /**
     * Registers a listener for SessionStateEvent events
     * 
     * @param listener
     *            object that implements the SessionStateListener interface
     */
    public synchronized void addEventListener(final SessionStateListener listener) {
        eventQueue.addListener(listener);
    }

    /**
     * removes a SessionStateListener from those interested in StateEventS
     * 
     * @param listener
     *            object that implements the SessionStateListener interface.
     */
    public synchronized void removeEventListener(final SessionStateListener listener) {
        eventQueue.removeListener(listener);
    }

    public int getEventCount() {
        // Returns the notifier's current state, not a count.
        return eventQueue.getState();
    }


    /**
     * Registers a listener for DisplayStateEvent events.
     * 
     * @param listener object that implements DisplayStateListener
     */
    public synchronized void addDisplayStateListener(
            final DisplayStateListener listener) {
        displayStateListeners.addListener(listener);
    }

    /**
     * Removes a listener for DisplayStateEvent events.
     * 
     * @param listener object that implements DisplayStateListener
     */
    public synchronized void removeDisplayStateListener(
            final DisplayStateListener listener) {
        displayStateListeners.removeListener(listener);
    }

    /**
     * Registers a listener for seamless events.
     * 
     * @param listener
     *            object that implements SeamlessListener
     */
    public synchronized void addSeamlessListener(final SeamlessListener listener) {
        if (listener == null) {
            throw new NullPointerException("SeamlessEventListener");
        }
        // Adding the same listener twice is ignored.
        if (seamlessListeners.contains(listener)) {
            return;
        }
        seamlessListeners.addElement(listener);
    }

    /**
     * Removes a listener for seamless events.
     * 
     * @param listener
     *            object that implements SeamlessListener
     */
    public synchronized void removeSeamlessListener(final SeamlessListener listener) {
        seamlessListeners.removeElement(listener);
    }

    /**
     * Launches a remote application through the stack.
     * 
     * @param launcherApp
     * @param windowLabel
     * @param _launchBackdoor
     * 
     */
    public void connect(final String launcherApp,
                        final String windowLabel,
                        final SessionCodes _launchBackdoor) throws LaunchException, NoStackException {
        // Launching, logging out and the stack getters all throw NoStackException before start or
        // after teardown.
        ensureStack();
        stack.launchApp(launcherApp, windowLabel, _launchBackdoor);
    }

    public void logout() throws LaunchException, NoStackException {
        ensureStack();
        stack.logout();
    }

    public boolean isOpen() throws NoStackException {
        ensureStack();
        return stack.isTransportConnected();
    }

    public int getStackState() throws NoStackException {
        ensureStack();
        return stack.getTransportStatus();
    }

    public int getStackCode() throws NoStackException {
        ensureStack();
        return stack.getDisplayDepth();
    }

    public int getConnectionState() {
        // Reads as 0 while no stack exists.
        return (null == stack) ? 0 : stack.getState();
    }

    public void setNetworkMode(final int mode) throws NoStackException {
        ensureStack();
        stack.setState(mode);
    }

    public boolean isConnectedState() {
        // Only connection state 2 counts as connected.
        return 2 == getConnectionState();
    }

    public String getSessionSharingKey() {
        // Like the other profile getters, this throws if no profile has been set.
        return profile.getString("SessionSharingKey", null);
    }

    public boolean isSessionSharingEnabled() {
        return !profile.getBoolean("TWIDisableSessionSharing", false);
    }

    /**
     * @return the neighborhood name from the profile
     */
    public String getNeighborhoodName() {
        return profile.getString("NeighborhoodName", null);
    }

    /**
     * Each of these three getters returns a different stack value from what its name says; callers
     * go by what they return, not the name.
     */
    public String getServerName() throws NoStackException {
        ensureStack();
        return stack.getUserName();
    }

    public String getUserName() throws NoStackException {
        ensureStack();
        return stack.getDomainName();
    }

    public String getDomainName() throws NoStackException {
        ensureStack();
        return stack.getServerName();
    }

    public String getAddress() {
        // Falls back to Object's identity string when the profile has no address.
        return profile.getString("Address", Session.super.toString());
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * Returns the session status
     * 
     * @return the stack's pending flag while connected, otherwise the session's own flag
     */
    public boolean isLaunched() {
        // The stack is read into a local once, since teardown can clear it on another thread.
        final ClientSession currentStack = stack;
        // While connected, this gives the stack's pending flag; otherwise it gives the closing
        // flag.
        return isConnectedState() ? (null != currentStack && currentStack.isPending()) : closing;
    }

    /**
     * Returns the encryption level of the profile
     * @return encryption level, or 0 without a profile
     */
    public int getEncryptionLevel() {
        // Safe to call before a profile is set.
        return (profile != null) ? com.pelvaro.client.module.pd.encrypt.EncryptionSettings.getEncryptionLevel(profile) : 0;
    }

    /**
     * @return array which holds browser entry information
     */
    public String[] getBrowserEntries() {
        return com.pelvaro.client.browse.BrowseInfo.getBrowserEntries( profile);
    }

    /** whine if stack does not exist */
    private void ensureStack() throws NoStackException {
        if (null == stack)
            throw new NoStackException("Stack does not exist");
    }

    /** @see Object#toString() */
    public String toString() {
        // Throws if no profile has been set, unlike getEncryptionLevel.
        return profile.getString("Address", super.toString());
    }
}
