package com.pelvaro.client.session;

import com.pelvaro.client.Ui.CloseHandler;
import com.pelvaro.client.Ui.StateSetter;

/**
 * This class is the top level connection object that acts as both
 * a controller and a representation of the connection.
 */
public final class Session2 implements CloseHandler {
    /** Interface to the application's virtual driver stack */
    private VdFactory stack;
    /** Interface to the application's primary user interface */
    private Session display;
    
    
    /**
     * Builds a top level object for holding the necessary references
     * @param stack for supporting the connection
     * @param display for interacting with the user
     */
    Session2(VdFactory stack, Session display) {
        
        // Registering in the constructor routes a close of the session's frame to closeConfirm as
        // soon as the handle exists.
        this.stack = stack;
        this.display = display;
        // So that we can get the close event
        this.display.registerListener(this);
    }
    
    /**
     * Connects the session
     */
    public void connect() {
        // start2 shows progress, starts the virtual drivers and the transport, then reports state
        // 1 (connected) to listeners.
        stack.start2();
    }
    
    /**
     * Disconnect the view
     */
    public void disconnect() {
        // Only asks the winstation to close its writer. Listener notification happens in
        // VdFactory.close.
        stack.detach();
    }
    
    /**
     * Returns the underlying stack.
     * @return the stack for this session
     */
    public VdFactory getStack() {
        return stack;
    }
    
    /**
     * Hook up a listener for connection state events
     * @param listener for state events
     */
    public void addListener(StateSetter listener) {
        stack.addListener(listener);
    }
    
    /**
     * Called by the close method on the windowListener when it wants to
     * know if a window close is possible
     * @return boolean, true for allow
     */
    public boolean closeConfirm() {
        // Disconnects only after the user confirms. Returning false keeps both the window and the
        // session open.
        boolean b = display.confirmClose();
        if (b) {
            this.disconnect();
        }
        return b;
    }
}
