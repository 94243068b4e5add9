/*
 * Holds a set of package-private window size values plus a display index and an orientation, with
 * no methods of its own.
 */
package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Dimension;

final class DisplayMetrics {

    Dimension minimumSize;
    Dimension maximumSize;
    Dimension preferredSize;
    Dimension initialSize;
    Dimension normalSize;

    Dimension restoredSize;
    Dimension lastSize;
    Dimension pendingSize;
    int displayIndex;
    int orientation;
    Dimension extraSize;
    Dimension fullSize;
}
