package com.pelvaro.client.session;

/**
 * Callback interface for state changes in a protocol driver stack.
 */
public interface SessionStateHandler
{
    /**
     * Values 5, 8 and 9 are unused; the codes are not a continuous range.
     */
    public static final int STATE_IDLE         = 0;
    public static final int STATE_ACTIVE       = 1;
    public static final int STATE_PAUSED       = 2;
    public static final int STATE_CLOSED       = 3;
    public static final int STATE_ERROR        = 4;
    public static final int STATE_RESIZING     = 6;
    public static final int STATE_MINIMIZED    = 7;
    /**
     * Connecting and disconnected use 10 and 11, separate from the lower values.
     */
    public static final int STATE_CONNECTING   = 10;
    public static final int STATE_DISCONNECTED = 11;

    /**
     * Handle a change of state for the stack.
     * 
     * @see com.pelvaro.client.session.Session
     *
     * @param newState A previously defined state value that 
     * indicates which state the session is now in.
     */
    public abstract void onStateChanged(int newState);
}
