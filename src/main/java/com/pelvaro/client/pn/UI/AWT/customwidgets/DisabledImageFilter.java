package com.pelvaro.client.pn.UI.AWT.customwidgets;

import java.awt.SystemColor;
import java.awt.image.RGBImageFilter;

/**
 * A filter for images that converts every pixel that is not nearly white to the control shadow
 * color.
 */
public class DisabledImageFilter extends RGBImageFilter {

    /* the rgb value used for the pixels of a disabled image */
    int disabledRgb;

    /** Creates a DisabledImageFilter */
    public DisabledImageFilter() {
        canFilterIndexColorModel = true;
        disabledRgb = SystemColor.controlShadow.getRGB();
        // Only the RGB bits are kept; filterRGB supplies the alpha from each source pixel.
        disabledRgb &= 0xffffff;
    }

    /**
     * Makes nearly white pixels transparent and gives all other pixels the shadow color, keeping
     * their alpha.
     */
    public int filterRGB(int x, int y, int rgb) {
        // R+G+B above 600, out of a maximum of 765, counts as nearly white. Such a pixel becomes
        // fully transparent, so light backgrounds drop out.
        if (((rgb & 0xff0000) >> 16) + ((rgb & 0x00ff00) >> 8) + (rgb & 0x0000ff) > 600)
            return 0x00ffffff;
        else return (rgb & 0xff000000) | disabledRgb;
    }
}
