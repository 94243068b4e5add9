package com.pelvaro.client.module.wd.ica30;

import com.pelvaro.client.module.winstation.MemoryBuffer;
import com.pelvaro.client.module.winstation.WinstationDriver;

import java.io.IOException;

/**
 * Measures the round-trip latency of position-info messages and asks the
 * driver to adjust its output when the latency leaves the configured range.
 */
class FlowControl {
    /**
     * Receives the flush, position, session and buffer requests that this class decides on.
     */
    private final WinstationDriver driver;

    /**
     * If true, then round-trip timing updates will be sent on every tick.
     */
    private boolean started = false;

    /**
     * The limit on number of continuous timing updates to send before
     * pausing to wait for the responses.
     */
    private static final int RAMP_LIMIT = 9;

    /**
     * Smoothed latency, scaled by 8.
     */
    private int smoothedLatency = 0;

    /**
     * Latency is measured in millisecond units.
     */
    private int latency = 0;


    /**
     * If measured latency falls below this value, the driver is asked to clear
     * its buffers.
     * <p/>
     * A value of Integer.MIN_VALUE disables this check.
     */
    private int minLatency;

    /**
     * If measured latency exceeds this value, the driver is asked to begin a
     * session.
     * <p/>
     * A value of Integer.MAX_VALUE disables this check.
     */
    private int maxLatency;
    /**
     * A -1 bound passed to the constructor is widened to Integer.MIN_VALUE or Integer.MAX_VALUE so
     * that its comparison can never fire.
     */
    private static final int UNBOUNDED = -1;
    private static final int NEUTRAL = 0;
    private static final int RAISED = 1;

    /**
     * Keeps track of whether the rate is currently being increased (1) or decreased (-1).
     */
    private int trend = 0;

    /**
     * Position info messages sent.
     */
    private int sentCount = 0;

    /**
     * Position info responses received.
     */
    private int ackCount = 0;

    /**
     * Set to False to temporarily pause sending to the server.
     */
    private boolean canSend = true;

    /**
     * Time at which the last position info message was sent.
     */
    private volatile long lastSendTime;


    /**
     * Creates a new instance of this class.
     *
     * @param driver
     * @param minLatency The minimum latency, or -1 for no lower bound.
     * @param maxLatency The maximum latency, or -1 for no upper bound.
     */
    FlowControl(ICA30WinstationDriver driver, int minLatency, int maxLatency) {
        // Replace -1 with the extreme int value so the checks in adjustRate() need no special case
        // for a missing bound.
        if (minLatency == UNBOUNDED)
            minLatency = Integer.MIN_VALUE;

        if (maxLatency == UNBOUNDED)
            maxLatency = Integer.MAX_VALUE;

        this.driver = driver;
        this.minLatency = minLatency;
        this.maxLatency = maxLatency;
    }


    /**
     * Starts monitoring flow control.
     */
    void start() {
        started = true;
    }


    /**
     * Resumes sending of updates.
     */
    synchronized void resume() {
        // Allow resumption of sending.
        canSend = true;
    }

    /**
     * Performs necessary time-limited actions.
     */
    synchronized void tick() {
        // Nothing is sent before start(), or while sending is paused until resume() is called.
        if (started && canSend) {
            sentCount++;

            // sentCount is never reset here. The ninth send flushes output, and the tenth and
            // later sends each pause sending until resume().
            if (sentCount == RAMP_LIMIT) {
                // Ramp limit reached: flush pending output.
                driver.flushOutput();
            } else if (sentCount > RAMP_LIMIT) {
                // Pause sending until resumed.
                canSend = false;
            }

            // The send still goes out on the tick that sets canSend to false; only the following
            // ticks are skipped.
            driver.sendPosition(latency, smoothedLatency);
            // Read in onMessage() without this lock, hence volatile; it marks the start of the
            // next round-trip measurement.
            lastSendTime = System.currentTimeMillis();
        }
    }


    /**
     * Performs message processing.
     *
     * @param message
     * @param bytesRemaining
     * @throws java.io.IOException
     */
    void onMessage(MemoryBuffer message, int bytesRemaining)
            throws IOException {
        // Only code 2 changes state. Codes 1 and 3 are read only to consume their fields, and
        // other codes are ignored.
        switch (message.readByte()) {
            case 1:
                message.readVarInt(); // Ignored.
                message.readVarInt(); // Ignored.
                break;
            case 2:
                // ackCount, sentCount and lastSendTime must be read together, or a tick() in
                // between would pair an answer with the wrong send time.
                synchronized (this) // Prevent mid-tick() race condition.
                {
                    // Note the new information:
                    ackCount++;

                    // Once every sent request has been answered, measure the round trip:
                    if (ackCount == sentCount) {
                        // Measured from the most recent send, so one value covers the whole burst
                        // sent since the last measurement.
                        latency = (int) (System.currentTimeMillis() - lastSendTime);
                        adjustRate();
                        driver.endSession();
                    }
                }
                break;
            case 3:
                message.readInt(); // Ignored.
                message.readInt(); // Ignored.
                break;
        }
    }


    /**
     * Updates the smoothed latency and asks the driver to react only when the latency first
     * crosses a bound. The trend field suppresses repeat requests until the direction changes.
     */
    private void adjustRate() {
        // Calculate latency:
        int delta = latency - (smoothedLatency >> 3);
        // Keeps smoothedLatency at about 8 times a running average. For example, smoothed 800 (100
        // ms) and a new latency of 180 gives delta 80, new smoothed 880, which is 110 ms.
        smoothedLatency += delta;

        // Calculate suitable action:
        int current = currentLatency();

        // The trend check makes clearBuffers() fire once per drop below the minimum, not on every
        // sample.
        if (current < minLatency && trend != -1) {
            driver.clearBuffers();
            trend = -1;
        } else if (current > maxLatency && trend != RAISED) {
            trend = RAISED;
            driver.beginSession();
        }
    }

    /**
     * Up to RAMP_LIMIT sends the raw latency is used; after that the smoothed value (divided by 8)
     * is used.
     */
    private int currentLatency() {
        if (sentCount > RAMP_LIMIT)
            return smoothedLatency >> 3;
        else
            return latency; // Only long sequences of round-trip times are smoothed.
    }
}
