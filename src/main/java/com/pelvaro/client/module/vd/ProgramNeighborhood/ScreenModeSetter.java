/*
 * Declares twelve mode constants with values 0 through 11 and one callback, onStateChanged,
 * through which an implementer is handed a mode value.
 */
package com.pelvaro.client.module.vd.ProgramNeighborhood;

public interface ScreenModeSetter
{
    public static final int MODE_0 = 0x00;

    public static final int MODE_1 = 0x01;

    public static final int MODE_2 = 0x02;

    public static final int MODE_3 = 0x03;

    public static final int MODE_4 = 0x04;

    public static final int MODE_5 = 0x05;

    public static final int MODE_6 = 0x06;

    public static final int MODE_7 = 0x07;

    public static final int MODE_8 = 0x08;

    public static final int MODE_9 = 0x09;

    public static final int MODE_10 = 0x0A;

    public static final int MODE_11 = 0x0B;

    /**
     * Receives the new mode as a plain int; nothing here limits it to the declared constants.
     */
    public void onStateChanged(int mode);

}
