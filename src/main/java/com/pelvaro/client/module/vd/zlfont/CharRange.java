/*
 * A run of length characters beginning at first; equality compares both fields, which CharMap uses
 * to spot ranges already present.
 */
package com.pelvaro.client.module.vd.zlfont;

import java.io.Serializable;

public class CharRange implements Serializable {
    public char first;
    public short length;

    public CharRange(char first, short length) {
        this.first = first;
        this.length = length;
    }

    public boolean equals(Object o) {
        if (o instanceof CharRange) {
            CharRange range = (CharRange) o;
            return range.first == first && range.length == length;
        }
        return false;
    }
}
