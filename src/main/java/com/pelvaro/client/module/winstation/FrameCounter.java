package com.pelvaro.client.module.winstation;

/**
 * Rates and delay that BandwidthController measures and is told, in bytes per second and
 * milliseconds, with the flags of what its next outbound header must carry. The rates start at the
 * controller's own first figure, 1000 bytes over 10 ms.
 */
public class FrameCounter {

    public long targetRate = 100000;

    public long measuredRate = 100000;

    public long delay;

    private boolean rateChanged;

    private boolean delayChanged;

    private boolean probeRequested;

    private boolean timingRequested;

    public boolean isRateChanged() {
        return rateChanged;
    }

    public void setRateChanged(boolean value) {
        rateChanged = value;
    }

    public boolean isDelayChanged() {
        return delayChanged;
    }

    public void setDelayChanged(boolean value) {
        delayChanged = value;
    }

    public boolean isProbeRequested() {
        return probeRequested;
    }

    public void setProbeRequested(boolean value) {
        probeRequested = value;
    }

    public boolean isTimingRequested() {
        return timingRequested;
    }

    public void setTimingRequested(boolean value) {
        timingRequested = value;
    }
}
