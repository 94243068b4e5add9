/*
 * Stores a rectangle width in the graphics state, scaling it by the cursor resolution when the
 * unit code is 3.
 */
package com.pelvaro.client.upd.datatypes;

/**
 * Sets the horizontal size of the rectangle.
 */

class RectangleHorizontalSizeCommand extends PrinterCommand {
    private int size;
    private int units;

    public RectangleHorizontalSizeCommand (byte units, int size) {
        this.size = size;
        this.units = units;
    }

    public String toString () {
        return super.toString() + " - RectangleHorizontalSize(" + size + ")";
    }

    public void execute (GraphicsState state) {
        // For unit 3 the multiply comes before an integer division, so 720 at resolution 300 gives
        // 300 and 100 gives 41.
        if (3 == units)
            state.setInt("graphics::rectanglehorizontalsize", size * state.cursor.resolution / 720);
        else
            state.setInt("graphics::rectanglehorizontalsize", size);
    }
}
