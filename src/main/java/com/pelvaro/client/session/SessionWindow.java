package com.pelvaro.client.session;

import java.awt.Image;

/**
 * An application window of a seamless session, as the connection center
 * shows it.
 */
public interface SessionWindow
{
    public String getTitle();

    public Image getIcon();

    /** Whether the window is shown on the client. */
    public boolean isDisplayed();

    /** Brings the window to the front. */
    public void activate();

    /** Shows the window's system menu at x, y. */
    public void showContextMenu(int x, int y);

    /** Closes the application. */
    public void terminate();
}
