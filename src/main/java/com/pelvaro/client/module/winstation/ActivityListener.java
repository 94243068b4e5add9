package com.pelvaro.client.module.winstation;

/**
 * Receives notifications of activity on a channel slot.
 */
public interface ActivityListener {

    int LEVEL_ONE = 1;

    int LEVEL_TWO = 2;

    /**
     * Callback for activity on a channel.
     * 
     * @param slot
     *            the integer ID of the channel on which activity occurred
     */
    void onActivity(int slot);
}
