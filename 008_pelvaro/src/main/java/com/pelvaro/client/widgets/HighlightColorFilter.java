package com.pelvaro.client.widgets;

import java.awt.SystemColor;
import java.awt.image.RGBImageFilter;

/**
 * HighlightColorFilter changes object to be selected color specified by SystemColor
 * TextHightlight.
 * 
 * @see java.awt.SystemColor
 * 
 */
class HighlightColorFilter
    extends RGBImageFilter
{
    /**
     * Divisors in hundredths. A scale of 100 keeps a channel, and larger values darken it.
     */
    int redScale;
    int greenScale;
    int blueScale;
    private final ImageCanvas scheme;


    public HighlightColorFilter(ImageCanvas scheme)
    {
        this.scheme = scheme;
        // Filtering depends only on the colour and not on x or y, so AWT may filter the colour
        // model alone.
        this.canFilterIndexColorModel = true;

        /* Calculate color scales based on system color for text highlighting */

        int hightlightingColor = SystemColor.textHighlight.getRGB();
        int r = (hightlightingColor & 0x00FF0000) >> 16;
        int g = (hightlightingColor & 0x0000FF00) >> 8;
        int b = (hightlightingColor & 0x000000FF);

        // Each highlight channel is averaged with white, so r runs from 127 to 255 and the
        // division can never be by zero.
        r = (r + 255) / 2;
        g = (g + 255) / 2;
        b = (b + 255) / 2;
        // For example, r = 127 gives a scale of 200, which halves red, and r = 255 gives 100,
        // which keeps red unchanged.
        redScale = 25500 / r;
        greenScale = 25500 / g;
        blueScale = 25500 / b;
    }


    /**
     * Transform a color to highlight color. by scaling color components.
     */
    public int filterRGB(int x, int y, int rgb)
    {
        return ((rgb & 0xFF000000) // Preserve alpha channel
            | ((((rgb & 0x00FF0000) >> 16) * 100 / redScale) << 16) // Red
            | ((((rgb & 0x0000FF00) >> 8) * 100 / greenScale) << 8) // Green
            | ((rgb & 0x000000FF) * 100 / blueScale) // Blue
            );
    }
}
