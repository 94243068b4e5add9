/*
 * Shows a drag session as a hollow rectangle made of four thin windows that share a checkerboard
 * pattern. The first instance builds the 8x8 two-colour pattern image once for the whole class,
 * and each instance then creates its own four strip windows and lays them out. updateBounds
 * recomputes all four strips from the outer rectangle and raises them, and setShown toggles all
 * four together. hide disposes the strips and drops the array, so later calls do nothing.
 */
package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

class BorderOverlay extends DragSession {
    private PatternWindow[] borders = new PatternWindow[4];
    private Point origin = new Point();
    private static Image patternImage;
    private static final Dimension minSize = new Dimension(1, 1);

    public BorderOverlay(Rectangle physicalBounds, int borderWidth, WindowListener2 sink, Rectangle screenBounds) {
        super(sink, borderWidth);
        // Built lazily and shared by every later instance; the image is created through the first
        // instance's frame.
        if (patternImage == null) {
            byte[] r = {0, -1};
            IndexColorModel model = new IndexColorModel(1, r.length, r, r, r);
            byte[] pixels = new byte[64];
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    // (x ^ y) & 1 alternates 0 and 1 along both rows and columns, which gives a
                    // checkerboard of the two palette entries.
                    pixels[x + (y * 8)] = (byte) ((x ^ y) & 1);
                }
            }
            patternImage = this.window.createImage(new MemoryImageSource(8, 8, model, pixels, 0, 8));
        }
        for (int i = 0; i < 4; i++) {
            this.borders[i] = new PatternWindow(this, this.window, screenBounds);
        }
        updateBounds(physicalBounds);
    }

    static Image getPatternImage() {
        return patternImage;
    }

    static Dimension getMinSize() {
        return minSize;
    }

    @Override // com.pelvaro.client.module.vd.twi.impl.DragSession
    public void setShown(boolean shown) {
        if (this.borders != null) {
            for (int i = 0; i < 4; i++) {
                this.borders[i].setVisible(shown);
            }
        }
    }

    @Override // com.pelvaro.client.module.vd.twi.impl.DragSession
    public void hide() {
        if (this.borders != null) {
            for (int i = 0; i < 4; i++) {
                this.borders[i].setVisible(false);
                this.borders[i].dispose();
                this.borders[i] = null;
            }
            this.borders = null;
        }
    }

    @Override // com.pelvaro.client.module.vd.twi.impl.DragSession
    public void updateBounds(Rectangle physicalBounds) {
        if (this.borders != null) {
            this.origin.setLocation(physicalBounds.x, physicalBounds.y);
            // Worked example: bounds (10,20,100,50) with borderWidth 3 give north 23, south 67,
            // west 107 and height 44. The strips become top (10,20,100,3), bottom (10,67,100,3),
            // left (10,23,3,44) and right (107,23,3,44), so the side strips fill exactly the gap
            // between top and bottom.
            int north = physicalBounds.y + this.borderWidth;
            int south = (physicalBounds.y + physicalBounds.height) - this.borderWidth;
            int west = (physicalBounds.x + physicalBounds.width) - this.borderWidth;
            int height = south - north;
            PatternWindow.place(this.borders[0], physicalBounds.x, physicalBounds.y, physicalBounds.width, this.borderWidth);
            PatternWindow.place(this.borders[1], physicalBounds.x, south, physicalBounds.width, this.borderWidth);
            PatternWindow.place(this.borders[2], physicalBounds.x, north, this.borderWidth, height);
            PatternWindow.place(this.borders[3], west, north, this.borderWidth, height);
            // Each layout ends by bringing all four strips to the front, so the outline is not
            // left behind other windows.
            for (int i = 0; i < 4; i++) {
                this.borders[i].toFront();
            }
        }
    }
}
