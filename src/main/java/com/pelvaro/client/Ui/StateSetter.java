/*
 * Takes an int state; the four constants are separate bits, so they can be OR-ed, as STATE_ONE |
 * STATE_FOUR gives 5.
 */
package com.pelvaro.client.Ui;

public interface StateSetter {
    public static final int STATE_ONE = 0x01; 
    public static final int STATE_TWO = 0x02;
    public static final int STATE_FOUR = 0x04;
    public static final int STATE_EIGHT = 0x08;

    void setState(int state);
}
