package com.pelvaro.client.module.wd.ica30;

import com.pelvaro.client.module.framing.ModuleBase;
import com.pelvaro.client.module.framing.InputBuffer;

import java.io.IOException;

/**
 * Measures round-trip times of ping messages and tells the driver
 * when they leave the configured range.
 */
class CongestionWindow {

    // Main Controlling Variables

    private ModuleBase driver;

    /**
     * Whether congestion control has been enabled.
     */
    private boolean active = false;

    /**
     * Number of ticks before the smoothed round-trip time is used.
     */
    private static final int WINDOW_THRESHOLD = 9;

    private int smoothedRtt;
    private int lastRtt;
    private int minWindow;
    private int maxWindow;

    /**
     * Static constant that indicates direction of last change in window size.
     */
    private static final int DIRECTION_DOWN   = -1;

    /**
     * Static constant that indicates no change of window size.
     */
    private static final int DIRECTION_STABLE =  0;

    /**
     * Static constant that indicates direction of last change in window size.
     */
    private static final int DIRECTION_UP     = +1;

    /**
     * Indicates direction of last change in window size : up, down or neutral.
     * Initial value is neutral.
     */
    private int direction     = DIRECTION_STABLE;


    // Ticking Mechanism
    private int sentCount;
    private int ackCount;

    private boolean increaseAllowed = true;

    private long sentTime;


    /**
     * Construct a Congestion Window.
     *
     * @param driver The ICA30WinstationDriver to notify.
     * @param minRtt The lower round-trip time (RTT) limit in ms, or -1 for none.
     * @param maxRtt The upper round-trip time (RTT) limit in ms, or -1 for none.
     */
    CongestionWindow(ICA30WinstationDriver driver, int minRtt, int maxRtt) {
        // -1 means no limit and is replaced by the widest int bound, so that side never triggers.
        if (minRtt == -1) minRtt = Integer.MIN_VALUE;
        if (maxRtt == -1) maxRtt = Integer.MAX_VALUE;

        this.driver = driver;
        this.minWindow = minRtt;
        this.maxWindow = maxRtt;
    }


    /**
     * Enable congestion control.
     */
    void enable() {
        active = true;
    }


    /**
     * Allows a further tick to be processed.
     */
    synchronized void allowIncrease() {
        increaseAllowed = true;
    }


    /**
     * Ticks the mechanism used to calculate window size.
     */
    synchronized void onTick() {
        if (active) {
            if (increaseAllowed) {
                sentCount++;
                // The driver is reset once, exactly at the threshold tick.
                if (sentCount == WINDOW_THRESHOLD) {
                    driver.resetState();
                } else if (sentCount > WINDOW_THRESHOLD) {
                    // past the threshold, wait for allowIncrease() before the next tick
                    increaseAllowed = false;
                }

                driver.setChannelMode(lastRtt, smoothedRtt);
                // Time of the latest tick; only the ack that matches the sent count measures
                // against it.
                sentTime = System.currentTimeMillis();
            }
        }
    }



    /* Message Processing */

    /**
     * Handles a ping message; on the acknowledgement of the last sent tick
     * the round-trip time is measured and the window adjusted.
     */
    void processMessage(InputBuffer mon, int commandByte) throws IOException {
        // Reads of types 1 and 3 are needed only to consume the message bytes; other types read
        // nothing more.
        switch (mon.readByte()) {
        case 1:
            {
                // values unused
                int sent = mon.readInt();
                int recd = mon.readInt();
            }
            break;

        case 2:
            synchronized (this) {
                ackCount++;
                // Only the ack that brings ackCount up to sentCount measures a round trip; acks
                // arriving later do not match again.
                if (ackCount == sentCount) {
                    // Calculation based on last piece of data
                    long sentTime = System.currentTimeMillis();
                    // Both times are the current time, so the RTT is the time since the last tick
                    // was sent.
                    long recdTime = sentTime;
                    lastRtt = (int)(recdTime - this.sentTime);
                    adjustWindow();

                    driver.clearBuffers();
                }
            }
            break;

        case 3:
            {
                // values unused
                int rttLast = mon.readUnsignedShort();
                int rttSmooth = mon.readUnsignedShort();
            }
            break;
        }
    }


    /**
     * Updates the smoothed round-trip time and notifies the driver
     * when the window crosses a limit.
     */
    private void adjustWindow() {
        // smoothedRtt holds eight times the average; it moves by 1/8 of the error
        int error = lastRtt - (smoothedRtt >> 3);
        smoothedRtt += error;
        int window = currentWindow();
        // direction allows only one notice per crossing until the window crosses the other limit.
        if ((window < minWindow) && (direction != DIRECTION_DOWN)) {
            driver.flush();
            direction = DIRECTION_DOWN;
        } else if ((window > maxWindow) && (direction != DIRECTION_UP)) {
            direction = DIRECTION_UP;
            driver.requestRefresh();
        }
    }


    /**
      * Get the current window size: the smoothed round-trip time once past
      * the threshold, else the last round-trip time.
      */
    int currentWindow() {
        if (sentCount>WINDOW_THRESHOLD) {
            return smoothedRtt >> 3;
        } else {
            return lastRtt;
        }

    }


}
