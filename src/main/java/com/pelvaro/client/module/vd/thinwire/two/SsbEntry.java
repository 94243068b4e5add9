/*
 * Pairs a screen rectangle with the bitmap captured from it, for later redrawing.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;

import java.awt.Rectangle;

final class SsbEntry {
    final Rectangle rect;
    Bitmap bitmap;

    SsbEntry() {
        rect = new Rectangle();
    }
}
