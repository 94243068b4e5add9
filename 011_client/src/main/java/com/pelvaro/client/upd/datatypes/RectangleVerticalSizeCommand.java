/*
 * Stores a rectangle height in the graphics state, scaling it by the cursor resolution when the
 * unit code is 3.
 */
package com.pelvaro.client.upd.datatypes;

/**
 * Sets the vertical size of the rectangle.
 */

class RectangleVerticalSizeCommand extends PrinterCommand {
    private int size;
    private int units;

    public RectangleVerticalSizeCommand (byte units, int size) {
        this.units = units;
        this.size = size;
    }

    public String toString () {
        return super.toString() + " - RectangleVerticalSize(" + size + ")";
    }

    public void execute (GraphicsState state) {
        // Unit 3 computes size * resolution / 720 with truncation: 360 at resolution 300 gives
        // 150; other units keep size unchanged.
        if (3 == units)
            state.setInt("graphics::rectangleverticalsize", size * state.cursor.resolution / 720);
        else
            state.setInt("graphics::rectangleverticalsize", size);
    }
}
