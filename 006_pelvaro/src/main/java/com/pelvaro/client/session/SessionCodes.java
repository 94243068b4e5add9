/*
 * Groups named int constants with one applyCode method. Session.connect passes an implementation
 * of this interface on to the stack's launchApp.
 */
package com.pelvaro.client.session;

public interface SessionCodes {
    public static final int CODE_0 = 0;
    public static final int CODE_1 = 1;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_4 = 4;
    // no 5!
    public static final int CODE_6 = 6;
    public static final int CODE_7 = 7;
    // no 8
    // no 9
    public static final int CODE_10 = 10;
    public static final int CODE_11 = 11;

    public void applyCode(int level);
}
