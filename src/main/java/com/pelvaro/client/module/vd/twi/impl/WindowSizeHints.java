/*
 * Package-private holder of window size values, such as minimum, maximum and preferred sizes and
 * border sizes, read and written directly through its fields with no accessors.
 */
package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Dimension;

final class WindowSizeHints {
    Dimension minimumSize;
    Dimension maximumSize;
    Dimension preferredSize;
    Dimension baseSize;
    Dimension startSize;
    Dimension decorationSize;
    Dimension frameSize;
    Dimension contentSize;
    int borderWidth;
    int borderHeight;
    Dimension iconSize;
    Dimension screenSize;

}
