/*
 * Describes the local time zone as the 62-byte type 8 record. The constructor reads the default
 * Calendar's zone and daylight offsets once, and toBytes writes them as a daylight state and a
 * bias in minutes. The record cannot be merged, and two instances are equal when bias and daylight
 * state match.
 */
package com.pelvaro.client.capability;

import java.util.Calendar;

/**
 * Provides the Zone Capability.
 *
 */

public class TimeZoneCapability extends Capability {

    private static final int FLAG_BASE = 0x00000001;
    private static final int LENGTH = 0x0000003E; // capability length 62
    private static final short FORMAT_FLAG = 0x01;

    private static final int FLAG_ONE = 0x00000001;
    private static final int FLAG_TWO = 0x00000002;

    int bias;
    int daylightState; // use FLAG_ONE or FLAG_TWO

    public TimeZoneCapability() {
        type = 8;
        Calendar cal = Calendar.getInstance();
        daylightState = FLAG_ONE;
        // Bias is in minutes with the sign flipped: a zone of UTC+1 has a ZONE_OFFSET of 3,600,000
        // ms, giving -60.
        bias = -(cal.get(Calendar.ZONE_OFFSET) / (60 * 1000));
        int dis = cal.get(Calendar.DST_OFFSET);
        // DST_OFFSET is positive only while daylight time applies at the current moment; a
        // one-hour shift moves that -60 to -120.
        if (dis > 0) {
            daylightState = FLAG_TWO;
            bias -= (dis / (60 * 1000));
        }
    }

    public int getLength() {
        return LENGTH;
    }

    public byte[] toBytes() {
        byte bits[] = new byte[LENGTH];
        bits[0] = LENGTH;
        bits[1] = 0;
        bits[2] = (byte) (this.type & 0xff);
        bits[3] = (byte) ((this.type >>> 8) & 0xff);
        bits[4] = (byte) FORMAT_FLAG;
        bits[5] = 0;
        bits[6] = 0;
        bits[7] = 0;
        bits[8] = (byte) (daylightState & 0xff);
        bits[9] = (byte) ((daylightState >>> 8) & 0xff);
        bits[10] = (byte) ((daylightState >>> 16) & 0xff);
        bits[11] = (byte) ((daylightState >>> 24) & 0xff);
        bits[12] = (byte) (bias & 0xff);
        bits[13] = (byte) ((bias >>> 8) & 0xff);
        bits[14] = (byte) ((bias >>> 16) & 0xff);
        // Both words go low byte first as two's complement, so a bias of -60 is written C4 FF FF
        // FF.
        bits[15] = (byte) ((bias >>> 24) & 0xff);

        // Bytes not set here stay zero, because Java zero-fills new arrays.
        bits[58] = FORMAT_FLAG;
        return bits;
    }

    public int getType() {
        return type;
    }

    public Capability merge(Capability other) {
        String exception = "Cannot negotiate TimeZone capability";
        throw new IllegalArgumentException(exception);
    }

    public boolean sameAs(Capability cap) {
        if (cap instanceof TimeZoneCapability) {
            TimeZoneCapability cc = (TimeZoneCapability) cap;
            if ((cc.bias == this.bias) && (cc.daylightState == this.daylightState)) {
                return true;
            }
        }
        return false;
    }
}
