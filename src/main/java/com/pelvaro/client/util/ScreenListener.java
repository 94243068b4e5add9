package com.pelvaro.client.util;

/**
 * Implemented by clients interested in reacting to screen size changes.
 */
public interface ScreenListener
{
    /**
     * Called when the desktop area changes.
     */
    public void onDesktopChanged();

    /**
     * Called when the visible area changes.
     */
    public void onVisibleAreaChanged();
}
