package com.pelvaro.client.session;

/**
 * Interface that defines listener methods for display state change events.
 */

public interface DisplayStateListener
{

    /**
     * Called when a new display has been created by the library user.
     * 
     * @param event An event object, indicating which display was initialized.
     */
    public void onDisplayInitialized(SessionEvent event);

    /**
     * Called when an existing display has been hidden (but not closed)
     * by the library user.
     * 
     * @param event An event object, indicating which display was hidden.
     */
    public void onDisplayHidden(SessionEvent event);

    /**
     * Called when an existing display has been minimized by the library user.
     * 
     * @param event An event object, indicating which display was minimized.
     */
    public void onDisplayMinimized(SessionEvent event);

    /**
     * Called when an existing display has been restored by the library user.
     * 
     * @param event An event object, indicating which display was restored.
     */
    public void onDisplayRestored(SessionEvent event);

    /**
     * Called to determine whether or not this listener is currently accepting
     * display state change events.
     */
    public boolean isDisplayAccepting(SessionEvent event);

}
