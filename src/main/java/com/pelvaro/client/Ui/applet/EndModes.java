/*
 * Four int codes from 0 to 3 name the end modes.
 */
package com.pelvaro.client.Ui.applet;

interface EndModes
{

    public static final int MANUAL = 0;
    public static final int AUTO = 1;
    public static final int TERMINATE = 2;
    public static final int REDIRECT = 3;

}
