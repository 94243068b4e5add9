package com.pelvaro.client.module.winstation;

/**
 * Interface for listeners for changing the ICA Client display mode.
 */
public interface ModeChangeListener {

    /**
     * Seamless display mode. See {@link #modeChange modeChange}.
     */
    int MODE_SEAMLESS = 1;

    /**
     * Windowed display mode. See {@link #modeChange modeChange}.
     */
    int MODE_WINDOWED = 2;

    /**
     * Change the current display mode.
     * @param newMode New display mode. Possible values are:
     * <ul>
     * <li><code>{@link #MODE_SEAMLESS}</code> to seamless mode.</li>
     * <li><code>{@link #MODE_WINDOWED}</code> to windowed mode.</li>
     * </ul>
     */
    void modeChange(int newMode);
}
