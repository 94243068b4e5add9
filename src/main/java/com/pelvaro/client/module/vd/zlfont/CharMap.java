/*
 * Holds a font's character coverage as ranges kept sorted by first character. A character is
 * looked up by a linear scan, and the map can be compared range by range against another map.
 * Every public operation locks the map, and addRange swaps in a whole new array.
 */
package com.pelvaro.client.module.vd.zlfont;

import java.io.Serializable;

public class CharMap implements Serializable {
    /**
     * Font id, or -1 when built without one.
     */
    public int id;
    public CharRange[] ranges;

    public CharMap() {
        id = -1;
    }

    public CharMap(int id) {
        this.id = id;
    }

    protected CharRange createRange(char start, short count) {
        return new CharRange(start, count);
    }

    /**
     * Copies into an array one slot longer, placing the new range before the first range with a
     * larger start; a range equal in both fields returns early and changes nothing. Example:
     * adding (0x80,3) to (0x20,10),(0x100,5) breaks at index 1 and yields
     * (0x20,10),(0x80,3),(0x100,5).
     */
    public synchronized void addRange(char start, short count) {
        if (ranges == null) {
            ranges = new CharRange[1];
            ranges[0] = createRange(start, count);
            return;
        }

        int pos = 0;
        int len = ranges.length;

        CharRange[] newRanges = new CharRange[len + 1];

        for (pos = 0; pos < len; pos++) {
            if (start == ranges[pos].first && count == ranges[pos].length) {
                return;
            } else if (start < ranges[pos].first) {
                newRanges[pos] = createRange(start, count);
                break;
            }
            newRanges[pos] = ranges[pos];
        }

        // After an early break the rest must shift up one slot; after running off the end the new
        // range goes last.
        if (pos != len) {
            for (int j = pos; j < len; j++) {
                newRanges[j + 1] = ranges[j];
            }
        } else {
            newRanges[pos] = createRange(start, count);
        }

        ranges = newRanges;
    }

    /**
     * Ranges are half-open: start 0x41 with length 3 matches 0x41 to 0x43.
     */
    public synchronized CharRange findRange(char c) {
        if (ranges == null)
            return null;
        int len = ranges.length;

        for (int i = 0; i < len; i++) {
            CharRange range = ranges[i];
            char start = range.first;
            if (c >= start &&
                c < (start + range.length))
                return range;
        }
        return null;
    }

    /**
     * Returns one flag per range of this map, true where other has no equal range, or null if this
     * map has none. Because start only moves forward, matches are found only in ascending order.
     */
    public synchronized boolean[] missingFrom(CharMap other) {
        if (ranges == null)
            return null;
        int len = ranges.length;
        boolean[] add = new boolean[len];
        if (other.ranges == null) {
            for (int i = 0; i < len; i++) {
                add[i] = true;
            }
            return add;
        }
        int start = 0;
        int len2 = other.ranges.length;
        for (int i = 0; i < len; i++) {
            add[i] = true;
            for (int j = start; j < len2; j++) {
                if (ranges[i].equals(other.ranges[j])) {
                    add[i] = false;
                    start = j + 1;
                    break;
                }
            }
        }
        return add;
    }
}
