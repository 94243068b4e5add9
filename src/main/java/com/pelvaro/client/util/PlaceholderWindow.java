/*
 * A window owned by the given frame whose minimum, maximum and preferred sizes are all 1 by 1
 * pixels.
 */
package com.pelvaro.client.util;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;

class PlaceholderWindow extends Window {
    /**
     * All three getters return this one object, so changing it changes all three sizes.
     */
    private Dimension fixedSize = new Dimension(1,1);

    public PlaceholderWindow(Frame frame) {
        super(frame);
    }

    public Dimension getMinimumSize() { return fixedSize; }
    public Dimension getMaximumSize() { return fixedSize; }
    public Dimension getPreferredSize() { return fixedSize; }
}
