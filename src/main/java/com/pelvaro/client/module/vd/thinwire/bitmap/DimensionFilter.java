/*
 * Passes images through unchanged except for their size, reporting the given Dimension's width and
 * height to the consumer instead.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import java.awt.Dimension;
import java.awt.image.ImageFilter;

public final class DimensionFilter extends ImageFilter {
    private Dimension dimensions;

    public DimensionFilter(Dimension dimensions) {
        super();
        this.dimensions = dimensions;
    }

    public void setDimensions(int width, int height) {
        consumer.setDimensions(dimensions.width, dimensions.height);
    }
}
