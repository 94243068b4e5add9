package com.pelvaro.client.session;

import com.pelvaro.client.StringUtils;
import com.pelvaro.client.Ui.application.ReconnectHandler;
import com.pelvaro.client.browse.BrowserFactory;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.io.hid.HidController;
import com.pelvaro.client.module.vd.ChannelListener;
import com.pelvaro.client.module.pd.encrypt.EncryptionSelector;
import com.pelvaro.client.module.td.ReconnectListener;
import com.pelvaro.client.util.LocalizedException;
import java.awt.Dimension;
import java.util.Observer;

/**
 * Class <code>SessionManager</code> provides the engine interface to the 
 * library user.
 * 
 */
public final class SessionManager 
{
    private Session stack;
    private IcaProfileReader profile;
    private ConnectionContext display;
    private ReconnectListener transportModule;
    private HidController hidDispatcher;
    /**
     * Each session manager has its own queue; state actions and stack events both go through it.
     */
    private EventQueue eventQueue = new EventQueue();
    private DisplayStateDispatcher displayListeners = new DisplayStateDispatcher();
    /**
     * The second argument is only a marker and is ignored by the list.
     */
    private SeamlessListenerList seamlessListeners = new SeamlessListenerList(this, null);
    private ObserverForwarder observable = new ObserverForwarder();
    private ChannelListenerList channelListeners = new ChannelListenerList();
    
    private String sessionName;
    private volatile boolean connectedFlag = false;
    private boolean connectOnStart;
    private boolean seamlessEnabled = true;

    /**
     * Constructs a session manager with no managed session stack.
     */
    public SessionManager()
    {
        // start in the initial state
        eventQueue.enqueue(new QueuedAction(this, 0));
        // A default channel listener is added before any listener the caller registers.
        addChannelListener(new DefaultChannelListener(this));
    }

    /**
     * Specifies the configuration settings for this session.
     * @param profile The configuration settings for this session
     */
    public void setProfile(IcaProfileReader profile)
    {
        this.profile = profile;
    }

    /**
     * Returns the ICA Profile associated with this session.
     * @return The ICA Profile associated with this session.
     */
    public IcaProfileReader getProfile()
    {
        return (profile);
    }

    /**
     * Specifies the context used to connect to a particular display target.
     * @param display An object implementing a connection context.
     */
    public void setDisplay(ConnectionContext display)
    {
        this.display = display;
    }

    /**
     * Sets the listener used to manage reconnections with the
     * remote endpoint.
     */
    public void setModule(ReconnectListener module)
    {
        transportModule = module;
    }

    /**
     * Sets the application name if this session is connecting to a published application.
     * @param sessionName The name of the published application.
     */
    public void setSessionName(String sessionName)
    {
        this.sessionName = sessionName;
    }

    /**
     * Enables or disables the seamless event handling for the connection. By default, it
     * is enabled.
     * 
     * @param seamlessEnabled Whether or not seamless events should be handled.
     */
    public void setSeamlessEnabled(boolean seamlessEnabled)
    {
        this.seamlessEnabled = seamlessEnabled;
    }
     
    /**
     * Initiates a connection with the server specified in the configuration
     * settings.
     */
    public void connect() throws LocalizedException
    {
        // Each manager runs connect at most once; a second call fails because the stack already
        // exists.
        if (stack != null)
        {
            throw new IllegalStateException("stack");
        }
        else if (display == null)
        {
            throw new IllegalStateException("display");
        }
        else if (profile == null)
        {
            throw new IllegalStateException("profile");
        }
        else if (hidDispatcher == null)
        {
            throw new IllegalStateException("input");
        }
        else if (transportModule == null)
        {   // default reconnect behavior
            // The default reconnect handler is kept and used for any later connect call.
            transportModule = new ReconnectHandler(this, profile);
        }

        // A bad client serial only raises an error dialog; the session still goes on.
        String clientSerial = profile.getStringWithDefault("user", "WFClient", "ClientSN", null);
        if (!StringUtils.isValidClientId(profile.getString("ClientSN", clientSerial)))
        {
            display.displayHandler.logException(new LocalizedException(null, null, "ENG_BAD_CLIENTSN"));
        }

        // upon a successful call to connect we immediately move to the next state: connecting
        eventQueue.enqueue(new QueuedAction(this, 1));

        try
        {
            // create the stack and hand it the session's listeners
            stack = SessionStackBuilder.createSessionStack(profile, display, transportModule);
            // All listeners are attached before the callback is set, so the stack already has them
            // when it first calls back.
            stack.addStateListener(eventQueue);
            stack.addEventListener(displayListeners);
            stack.setSeamlessListeners(seamlessListeners);
            stack.addObserver(observable);
            stack.attachHid(hidDispatcher);
            stack.attachListener(channelListeners);
            
            // Connect-on-start takes effect only if it was enabled before connect was called.
            if (connectOnStart) {
                stack.connect(true);
            }
            stack.setDelegate(new StackCallback(this));
            stack.setSeamlessEnabled(seamlessEnabled);
        }
        catch (SessionStartException sse)
        {
            // return to the initial state
            eventQueue.enqueue(new QueuedAction(this, 0));
        }
        catch (LocalizedException e)
        {
            // we first return to the initial state then rethrow the exception
            eventQueue.enqueue(new QueuedAction(this, 0));
            // A SessionStartException also resets to the initial state but is not rethrown, unlike
            // other localized exceptions.
            throw (e);
        }
    }

    /**
     * Adds the specified observer.
     * 
     * @param observer An instance of Observer.
     */
    public void addObserver(Observer observer)
    {
        observable.addObserver(observer);
    }

    /**
     * Removes the specified observer.
     * 
     * @param observer An instance of Observer.
     */
    public void removeObserver(Observer observer)
    {
        observable.deleteObserver(observer);
    }

    /**
     * Close the current connection.
     */
    public void close()
    {
        if (stack == null)
        {
            return;
        }

        // The closing action is queued before the stack is asked to close.
        eventQueue.enqueue(new QueuedAction(this, 4));
        stack.markClosed();
    }

    /**
     * Returns the HID dispatcher for this session.
     * @return An instance of a {@link HidController}.
     * 
     */
    public HidController getHidDispatcher()
    {
        return hidDispatcher;
    }

    /**
     * Sets the HidDispatcher for this session.
     * @param dispatcher The dispatcher to be set.
     */
    public void setHidDispatcher(HidController dispatcher)
    {
        // Null is refused here because connect treats a null dispatcher as missing setup.
        if (dispatcher == null)
        {
            throw new IllegalArgumentException("HID Dispatcher cannot be null");
        }
        this.hidDispatcher = dispatcher;
    }

    /**
     * Adds the specified EventHandler to the session.
     * 
     * @param handler An instance of an {@link EventHandler} interface.
     */
    public synchronized void addEventHandler(EventHandler handler)
    {
        eventQueue.addEventHandler(handler);
    }

    /**
     * Removes the specified EventHandler from the session.
     * 
     * @param handler An instance of an {@link EventHandler} interface.
     */
    public synchronized void removeEventHandler(EventHandler handler)
    {
        eventQueue.removeEventHandler(handler);
    }

    /**
     * Returns the session manager's state: 0 initial, 1 connecting, 3 connected, 4 closing.
     * @return the state last queued for the event handlers.
     */
    public int getSessionState()
    {
        return (eventQueue.getState());
    }

    /** 
     * Adds a {@link DisplayStateListener} to the session.
     * 
     * @param listener An instance of a <code>DisplayStateListener</code>.
     */
    public synchronized void addDisplayStateListener(DisplayStateListener listener)
    {
        displayListeners.addDisplayStateListener(listener);
    }

    /** 
     * Removes a {@link DisplayStateListener} from the session.
     * 
     * @param listener An instance of a <code>DisplayStateListener</code>.
     */
    public synchronized void removeDisplayStateListener(DisplayStateListener listener)
    {
        displayListeners.removeDisplayStateListener(listener);
    }

    /** 
     * Adds a {@link ChannelListener} to this session. 
     *  
     * @param listener The {@link ChannelListener} that will receive notification of events
     */
    public synchronized void addChannelListener(ChannelListener listener) {
        channelListeners.addChannelListener( listener );
    }

    /** 
     * Removes a {@link ChannelListener} from the session. 
     *  
     * @param listener The {@link ChannelListener} that will be removed
     */
    public synchronized void removeChannelListener(ChannelListener listener) {
        channelListeners.removeChannelListener( listener );
    }

    /** 
     * Adds a {@link SeamlessEventListener} to the session. 
     *  
     * @param listener The {@link SeamlessEventListener} that will be added
     */
    public synchronized void addSeamlessListener(SeamlessEventListener listener)
    {
        if (listener == null) {
            throw new NullPointerException( "SeamlessEventListener" );
        }
        if (!seamlessListeners.contains(listener)) {
            seamlessListeners.addElement(listener);
        }
    }

    /** 
     * Removes a {@link SeamlessEventListener} from the session. 
     *  
     * @param listener The {@link SeamlessEventListener} that will be removed
     */
    public synchronized void removeSeamlessListener(SeamlessEventListener listener)
    {
        seamlessListeners.removeElement(listener);
    }

    /**
     * Asks the protocol driver stack to launch an application.
     * 
     * @param app The application to launch.
     * @param params Its parameters.
     * @param handler A <code>SessionStateHandler</code> to be notified of status changes.
     * @throws AppLauncherException
     * @throws SessionException
     */
    public void launchApp(String app, String params, SessionStateHandler handler) throws AppLauncherException, SessionException
    {
        ensureStack();
        stack.launchApp(app, params, handler);
    }

    /**
     * Asks the protocol driver stack to log the session off.
     * @throws AppLauncherException
     * @throws SessionException
     */
    public void logout() throws AppLauncherException, SessionException
    {
        ensureStack();
        stack.logout();
    }

    /**
     *  
     * Determines whether this session is currently active. 
     * @return <code>true</code> if this session is currently active, and
     * <code>false</code> otherwise. 
     * @throws SessionException
     */
    public boolean isActive() throws SessionException
    {
        ensureStack();
        return (stack.isConnected());
    }

    /**
     * Get the last status code reported by the stack.
     * @return The <code>int</code> value for the last status code recorded.
     * @throws SessionException
     */
    public int getLastStatus() throws SessionException
    {
        ensureStack();
        return stack.getSessionStatus();
    }

    /** 
     * Get the last error code reported by the stack.
     * 
     * @return The <code>int</code> value for the last error code recorded.
     */
    public int getLastError() throws SessionException
    {
        ensureStack();
        return stack.getWinstationDriver().getStatus();
    }

    /**
     * Get the color depth of the session's display.
     *
     * @return The color depth in bits per pixel.
     * @throws SessionException
     */
    public int getColorDepth() throws SessionException
    {
        ensureStack();
        return stack.getDisplayMode();
    }

    /**
     * Get the current session state.
     * @return An integer defining the current session state, or 0 when
     * no stack exists.
     */
    public int getState()
    {
        // Returns 0 before connect or when the stack could not be created.
        return stack == null ?  0 
                               : stack.getConnectionState();
    }
     
    /**
     * Set the display mode of the session, as the stack's connection state: 1 the whole desktop
     * in its window, 2 seamless, 3 full screen (the applet's separate window).
     * 
     * @param mode The requested display mode.
     */
    public void setDisplayMode(int mode) throws SessionException
    {
        ensureStack();
        stack.setConnectionState(mode);
     }
    
    /**
     * Set the requested screen geometry.
     * 
     * @param dim A <code>Dimension</code> that represents the requested size of the 
     * screen.
     * @exception SessionException
     * 
     */
    public void setScreenSize(Dimension dim) throws SessionException
    {
        ensureStack();
        stack.resizeDisplay(dim);
    }

    /**
     * Enable the client to connect directly to the required application upon 
     * authentication.
     */
    public void enableConnectOnStart()
    {
        this.connectOnStart = true;
    }

    /**
     * Determine whether the session is currently running.
     * @return <code>true</code> if the session is currently running.
     */
    public boolean isSessionActive()
    {
        // Compares against state 2 only.
        return (getState() == 2);
    }

    /** 
     * Get the session sharing key.
     * 
     * @return The session sharing key.
     */
    public String getSessionSharingKey()
    {
        return profile.getString("SessionSharingKey", null);
    }

    /**
     * Get the status of session sharing. 
     * 
     * @return <code>true</code> if session sharing is enabled. 
     * Otherwise returns <code>false</code>.
     */
    public boolean isSessionSharingEnabled()
    {
        return !profile.getBoolean("TWIDisableSessionSharing", false);
    }

    /**
     * Get the Neighborhood Name of the session.
     * 
     * @return The name of the neighborhood.
     */
    public String getNeighborhoodName()
    {
        return (profile.getString("NeighborhoodName", null));
    }

    /** 
     * Get the name of the server that the SessionManager instance is currently 
     * connected to.
     * 
     * @return The name of the server
     * @throws SessionException
     */
    public String getServerName() throws SessionException
    {
        ensureStack();
        return stack.getServerName();
    }

    /**
     * Get the name of the user. 
     * @return The name of the user.
     * @throws SessionException
     */
    public String getUserName() throws SessionException
    {
        ensureStack();
        return stack.getUserName();
    }

    /**
     * Get the name of the domain under which the user is authenticated. 
     * @return The name of the domain.
     * @throws SessionException
     */
    public String getDomainName() throws SessionException
    {
        ensureStack();
        return stack.getDomainName();
    }

    /**
     * Get the current address. Reads the address from the {@link IcaProfileReader}
     * that was set in {@link #setProfile}.
     * @return the current address.
     */
    public String getAddress()
    {
        // Without an Address entry the default Object string of this manager is returned; fails if
        // no profile is set.
        return profile.getString("Address", super.toString());
    }

    /**
     * Get the name of the session to connect to. Reads the session name as it was 
     * set in {@link #setSessionName}. 
     * @return the session name.
     */
    public String getSessionName()
    {
        return (sessionName);
    }

    /**
     * Determine whether the session is still connected.
     * @return <code>true</code> if the session is still connected.
     * Otherwise <code>false</code>
     */
    public boolean isAlive() {
        // The field is read once, so the null check and the call use the same stack even if it
        // changes.
        Session session = stack;
        boolean connected = false;

        if (isSessionActive()) {
            if (session == null) {
                connected = false;
            }
            else {
                connected = !session.isDisconnectFlagged();
            }
        }
        else {
            // Outside state 2 the result comes from the flag set through setConnectedFlag, not
            // from the stack.
            connected = connectedFlag;
        }
        return connected;
    }

    /**
     * Sets the suspended flag for the session.
     * @param suspended Whether or not the session should be suspended.
     * @throws com.pelvaro.client.session.SessionException
     */
    public void setSuspended(boolean suspended) throws SessionException {
        ensureStack();
        stack.setFocusHeld(!suspended);
    }

    /** 
     * Get the encryption level in use on the current session. 
     * 
     * @return The encryption level in use. 
     */
    public int getEncryptionLevel() {
        // Returns 0 while no profile is set.
        return (profile != null) ? EncryptionSelector.getEncryptionLevel( profile ) : 0;
    }

    /**
     * Get the list of configured browser addresses. 
     *
     * @return An array of server references. 
     */
    public String[] getBrowserAddresses() {
        // The profile is passed on as is, even when it is null.
        return BrowserFactory.readBrowserAddresses(profile);
    }

    /** 
     * Verify that this <code>SessionManager</code> created a <code>Session</code>.
     * 
     * @throws SessionException 
     */
    private void ensureStack() throws SessionException
    {
        if (stack == null)
        {
            throw (new SessionException("Stack does not exist"));
        }
    }

    public String toString()
    {
        return profile.getString("Address", super.toString());
    }

    /**
     * Static accessors like this one let package classes read and set private fields; this one
     * returns the value it stored.
     */
    static boolean setConnectedFlag(SessionManager that, boolean connectedFlag) {
        that.connectedFlag = connectedFlag;
        return connectedFlag;
    }


    static DisplayStateDispatcher getDisplayListeners(SessionManager that) {
        return that.displayListeners;
    }

    static Session getStack(SessionManager that) {
        return that.stack;
    }


    static ObserverForwarder getObservable(SessionManager that) {
        return that.observable;
    }


    static SeamlessListenerList getSeamlessListeners(SessionManager that) {
        return that.seamlessListeners;
    }


    static EventQueue getEventQueue(SessionManager that) {
        return that.eventQueue;
    }


    /**
     * Replaces the stack without closing the old one and returns the new value.
     */
    static Session setStack(SessionManager that, Session stack) {
        that.stack = stack;
        return stack;
    }
}
