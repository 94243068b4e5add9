/*
 * Sits in the inbound chain and, once enable() and setEncodingEnabled(true) have both been called,
 * strips a one-byte flag header and its optional two-byte fields from each packet before passing
 * the rest to the next sink. It uses those flags to time bursts and round trips and keeps the
 * results in a shared FrameCounter as measured rate, target rate and delay. encodeHeader writes
 * the outbound form of the same header in front of a payload, driven by the change flags that
 * onData sets on that counter. setNext and setPacketHandler must be called before encoded traffic
 * arrives, because onData forwards to the delegate and getOverhead asks the packet handler.
 */
package com.pelvaro.client.module.winstation;

import com.pelvaro.client.module.Chainable;
import com.pelvaro.client.module.InboundSink;

public class BandwidthController implements InboundSink, Chainable {

    private static final byte FLAG_IS_DATA = 8;

    private static final byte FLAG_HAS_WINDOW = 16;

    private static final byte FLAG_HAS_RATE = 32;

    private static final byte FLAG_HAS_ACK = 64;

    private static final byte FLAG_HAS_CONTROL = -128;

    /**
     * Added to every packet length by getOverhead; no array here has this size.
     */
    private static final int HISTORY_SIZE = 56;

    /**
     * Must stay a power of two, because ring positions are taken with the mask SAMPLE_COUNT - 1.
     */
    private static final int SAMPLE_COUNT = 64;

    private static final int SAMPLE_LIMIT = 64;

    private static final int MAX_RATE = 450000;

    private InboundSink delegate;

    private boolean started;

    private long lastTime;

    private PacketDecoder packetHandler;

    private FrameCounter stats;

    private boolean rateKnown;

    /**
     * Set by a packet that carries the ack bit; the next packet without that bit closes the burst.
     */
    private volatile boolean awaitingAck;

    /**
     * Payload length plus one of the last outbound header that asked for timing; used with ackTime
     * to correct the round-trip sample.
     */
    private volatile int sentTime;

    private volatile int sampleIndex;

    /**
     * Ring of the last 64 delay samples, seeded at the 64000 ceiling so that unfilled slots never
     * win the minimum.
     */
    private long[] rttSamples;

    /**
     * Per-slot byte and millisecond counts for the last 64 bursts; their running totals are kept
     * in sumBytes and sumTime.
     */
    private long[] bandwidthSums;

    private long[] weightSums;

    private long sumBytes;

    private long sumTime;

    private int historyIndex;

    private int windowSize;

    private int adjustment;

    private volatile long ackTime;

    private int burstCount;

    private long burstBytes;

    private long burstTime;

    private long burstStart;

    private boolean enabled;

    private boolean encodingEnabled;

    private boolean adaptive;

    private volatile boolean inFlight;

    public BandwidthController() {
        started = false;
        sampleIndex = 0;
        // This seed of 1000 bytes over 10 ms stays in the totals, since only values stored in
        // slots are ever subtracted, so the divisor in updateBandwidth does not start at zero.
        sumBytes = 1000;
        sumTime = 10;
        historyIndex = 0;
        // Grows by 50 on each round-trip sample, up to 64000, and caps the reported delay, so the
        // delay can rise only gradually.
        windowSize = 100;
        adjustment = 0;
        ackTime = 0L;
        burstCount = 0;
        enabled = false;
        encodingEnabled = false;
        adaptive = false;
        inFlight = false;
        awaitingAck = false;
        rateKnown = false;
        stats = new FrameCounter();
        rttSamples = new long[SAMPLE_COUNT];
        for (int i = 0; i < SAMPLE_COUNT; i++) {
            rttSamples[i] = 64000L;
        }
        bandwidthSums = new long[SAMPLE_COUNT];
        weightSums = new long[SAMPLE_COUNT];
    }

    public void setAdaptive(boolean value) {
        adaptive = value;
    }

    public void enable() {
        enabled = true;
    }

    public void setEncodingEnabled(boolean value) {
        encodingEnabled = value;
    }

    public void onData(byte[] buf, int offset, int length) throws Exception {
        if (enabled && encodingEnabled) {
            // The byte is sign-extended, so bit 7 shows up as a negative int and still matches
            // FLAG_HAS_CONTROL (-128).
            int flags = buf[offset];
            offset++;
            length--;
            // The burst opened by earlier ack-flagged packets ends here, and this packet's time
            // and size finish the bandwidth sample.
            if (awaitingAck && (flags & FLAG_HAS_ACK) == 0) {
                awaitingAck = false;
                updateBandwidth(System.currentTimeMillis(), length);
                stats.setRateChanged(true);
            }
            // Fields follow the flag byte in a fixed order, this field before the one for
            // FLAG_IS_DATA, which matches the layout encodeHeader writes.
            if ((flags & FLAG_HAS_WINDOW) != 0) {
                // 11-bit mantissa with a 5-bit right-shift count
                int value = (buf[offset++] & 0xFF) | ((buf[offset++] & 0xFF) << 8);
                // Example: value 0x5000 has mantissa 0 and shift 10, so (0 | 2048) << 20 = 2^31,
                // then >>> 10 gives 2097152.
                long rate = ((value & 2047) | 2048L) << 20;
                rate >>>= (int) ((long) ((value >> 11) & 31));
                rateKnown = true;
                // With adjustment 0 the rate is cut by 10 percent, e.g. 2097152 becomes 1887437;
                // 120 would add 20 percent (capped at 4500000), and 80 would cut 20 percent.
                if (adjustment == 0) {
                    rate -= rate / 10;
                } else if (adjustment >= 100) {
                    int d = adjustment - 100;
                    rate += (rate / 100) * d;
                    if (rate > 4500000) {
                        rate = 4500000;
                    }
                } else {
                    int d = 100 - adjustment;
                    rate -= (rate / 100) * d;
                }
                // rateKnown now stops updateBandwidth from overwriting this target with the
                // measured rate.
                stats.targetRate = rate;
                // The two field bytes are removed from the length, so the delegate gets only what
                // follows the header.
                length -= 2;
            }
            if ((flags & FLAG_IS_DATA) != 0) {
                int value = (buf[offset++] & 0xFF) | ((buf[offset++] & 0xFF) >> 8);
                length -= 2;
            }
            if ((flags & FLAG_HAS_ACK) != 0) {
                stats.setRateChanged(true);
                // The first packet of a burst only records the start time, and later packets add
                // their overhead, so the opening packet's own bytes are not counted.
                if (burstCount == 0) {
                    burstStart = System.currentTimeMillis();
                    burstBytes = 0;
                } else {
                    burstBytes += getOverhead(length);
                }
                burstCount++;
                awaitingAck = true;
            }
            if ((flags & FLAG_HAS_RATE) != 0) {
                // Uses ackTime and sentTime left by the last timed header from encodeHeader.
                updateRttSample(length);
                stats.setTimingRequested(true);
            }
            // Bit 7 inbound resets the packet handler's state, but only when adaptive mode is on.
            if ((flags & FLAG_HAS_CONTROL) != 0) {
                if (adaptive) {
                    packetHandler.resetState();
                }
            }
            delegate.onData(buf, offset, length);
        } else {
            // When encoding is off, nothing is stripped and the whole buffer passes through.
            delegate.onData(buf, offset, length);
        }
    }

    /**
     * Takes the time since the timed header was sent, minus the time needed to move sentTime bytes
     * at the target rate and this packet at the measured rate. Example: 70 ms elapsed, 1001 bytes
     * at 100000 B/s (10 ms) and 500 bytes at 50000 B/s (10 ms) give a sample of 50.
     */
    private void updateRttSample(int length) {
        long now = System.currentTimeMillis();
        int overhead = getOverhead(length);
        long t = now - ackTime;
        long delay = sentTime * 1000 / stats.targetRate + overhead * 1000 / stats.measuredRate;
        long sample = t - delay;
        if (sample < 1) {
            sample = 1;
        }
        if (sample > 64000) {
            sample = 64000;
        }
        rttSamples[sampleIndex & (SAMPLE_COUNT - 1)] = sample;
        sampleIndex++;
        // The reported delay is the smallest sample in the ring, further capped by windowSize.
        sample = 64000;
        for (int i = 0; i < 64; i++) {
            if (rttSamples[i] < sample) {
                sample = rttSamples[i];
            }
        }
        windowSize += 50;
        if (windowSize > 64000) {
            windowSize = 64000;
        }
        if (windowSize < sample) {
            sample = windowSize;
        }
        // The change flag makes the next encodeHeader send the new delay.
        if (sample != stats.delay) {
            stats.delay = sample;
            stats.setDelayChanged(true);
        }
    }

    /**
     * Turns the finished burst into a byte and millisecond pair and folds it into a 64-slot moving
     * total.
     */
    private void updateBandwidth(long now, int length) {
        int overhead = getOverhead(length);
        long currentTime = now;
        burstBytes += overhead;
        burstTime = currentTime - burstStart;
        burstCount = 0;
        // Caps the burst at 1 ms per byte, so a single burst never counts as slower than 1000
        // bytes per second.
        if (burstTime > burstBytes) {
            burstTime = burstBytes;
        }
        // Halving both numbers keeps their ratio and holds each slot value at about 2048 or below.
        while (burstBytes > 2048L) {
            burstBytes >>>= 1;
            burstTime >>>= 1;
        }
        int index = historyIndex & (SAMPLE_COUNT - 1);
        // Every eighth slot gets 1 extra ms, so once the ring is full its total time is at least
        // 8.
        if ((index & 7) == 0) {
            burstTime += 1;
        }
        sumBytes -= (bandwidthSums[index] & 0xFFFFFFFF);
        sumTime -= (weightSums[index] & 0xFFFFFFFF);
        sumBytes += (burstBytes & 0xFFFFFFFF);
        sumTime += (burstTime & 0xFFFFFFFF);
        bandwidthSums[index] = burstBytes & 0xFFFF;
        weightSums[index] = burstTime & 0xFFFF;
        historyIndex++;
        // Example: the first burst, 2000 bytes over 40 ms in slot 0, gives (1000 + 2000) * 1000 /
        // (10 + 41) = 58823 bytes per second.
        long rate = sumBytes * 1000 / sumTime;
        if (rate < 1) {
            rate = 1;
        }
        stats.measuredRate = rate;
        if (!rateKnown) {
            stats.targetRate = stats.measuredRate;
        }
    }

    public void onErrorCode(int code, Throwable e) {
        delegate.onErrorCode(code, e);
    }

    public void onException(Throwable e) {
        delegate.onException(e);
    }

    public void setNext(InboundSink next) {
        this.delegate = next;
    }

    public int getPriorityLevel() {
        return 5;
    }

    /**
     * Writes the bandwidth header in front of the data at <code>offset</code>
     * and returns the new start offset.
     */
    public synchronized int encodeHeader(byte[] buf, int offset,
            int payloadLength, FrameSink frameSink) {

        // These flags are read before the enabled check; when encoding is off they stay set for a
        // later call.
        boolean hasWindow = stats.isDelayChanged();
        boolean hasRate = stats.isRateChanged();
        boolean hasControl = stats.isProbeRequested();
        boolean hasAck = stats.isTimingRequested();
        // Fields are laid out backward from offset: the optional 2-byte delay, then the optional
        // 2-byte rate before it, then the flag byte. The caller needs up to 5 free bytes before
        // offset.
        int newOffset = hasWindow ? offset - 2 : offset;
        int windowOffset = hasRate ? newOffset - 2 : newOffset;
        int rateOffset = windowOffset - 1;
        if (enabled && encodingEnabled) {
            // Flags are only OR-ed in, so the byte at the returned offset must start at zero; a
            // marked frame sets bit 7.
            if (frameSink.isMarked()) {
                buf[rateOffset] |= 0xFFFFFF80;
                frameSink.setMarked(false);
            }
            if (hasWindow) {
                buf[rateOffset] |= FLAG_IS_DATA;
                // The delay is capped to 16 bits and written low byte first.
                if (stats.delay > 65535) {
                    stats.delay = 65535;
                }
                buf[newOffset] = (byte) stats.delay;
                buf[newOffset + 1] = (byte) (stats.delay >>> 8);
                stats.setDelayChanged(false);
            }
            if (hasRate) {
                buf[rateOffset] |= FLAG_HAS_WINDOW;
                long rate = stats.measuredRate;
                int shifts = 0;
                // Shifts the rate left until bit 31 is set and records the shift count. Example:
                // 2097152 (2^21) takes 10 shifts, giving mantissa 0 and packed 0x5000, which
                // onData decodes back to 2097152.
                while ((rate & 0xFFFFFFFF80000000L) == 0L) {
                    rate <<= 1;
                    shifts++;
                }
                int packed = ((int) (rate >>> 20) & 2047) | (shifts << 11);
                buf[windowOffset] = (byte) packed;
                buf[windowOffset + 1] = (byte) (packed >>> 8);
                stats.setRateChanged(false);
            }
            // Only one probe is out at a time: if the next header does not carry the bit, inFlight
            // is cleared, so probes go at most on every other header.
            if (hasControl && !inFlight) {
                buf[rateOffset] |= FLAG_HAS_ACK;
                stats.setProbeRequested(false);
                inFlight = true;
            }
            // Records the send time and size that updateRttSample later subtracts.
            if (hasAck) {
                buf[rateOffset] |= FLAG_HAS_RATE;
                ackTime = System.currentTimeMillis();
                sentTime = payloadLength + 1;
                stats.setTimingRequested(false);
            }
            if (inFlight && (buf[rateOffset] & FLAG_HAS_ACK) == 0) {
                inFlight = false;
            }
            return rateOffset;
        }
        // Disabled: no header is written and the payload start is unchanged.
        return offset;
    }

    public void setPacketHandler(PacketDecoder handler) {
        this.packetHandler = handler;
    }

    /**
     * Counts a packet as its length plus HISTORY_SIZE plus the handler's session id; used for
     * burst sizes and for the delay correction.
     */
    public int getOverhead(int length) {
        return length + HISTORY_SIZE + packetHandler.getSessionId();
    }

    public long getTargetRate() {
        return stats.targetRate;
    }

    public void setTracking(boolean value) {
        stats.setProbeRequested(value);
    }

    public FrameCounter getStats() {
        return stats;
    }
}
