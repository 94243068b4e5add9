/*
 * Draws one image centred in a canvas, and can swap in a tinted copy while highlighted. The base
 * constructor stores the image and, for highlightable canvases, builds the tinted copy once
 * through HighlightFilter. The padding constructors then rebuild the preferred size, which is also
 * returned as the minimum size. setHighlighted picks which of the two images paint draws, and an
 * optional background colour is filled behind either one.
 */
package com.pelvaro.client.widgets;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;

public class ImageCanvas extends Canvas {
    Image image;
    Image highlightImage;
    int imageWidth;
    int imageHeight;
    int horizontalPadding;
    int verticalPadding;
    boolean highlightable;
    boolean highlighted;
    Dimension preferredSize;
    Color backgroundColor;

    public ImageCanvas(Image image, int imageWidth, int imageHeight, int horizontalPadding, int verticalPadding,
            boolean highlightable) {
        // this(...) must run first, so the preferred size it computed with zero padding is
        // replaced here once the padding is known. For a 33x33 image with padding 5 it becomes
        // 43x43.
        this(image, imageWidth, imageHeight, highlightable);
        this.horizontalPadding = horizontalPadding;
        this.verticalPadding = verticalPadding;
        preferredSize = new Dimension(imageWidth + 2 * this.horizontalPadding, imageHeight + 2 * this.verticalPadding);
    }

    public ImageCanvas(Image image, int imageWidth, int imageHeight, int bothPadding, boolean highlightable) {
        this(image, imageWidth, imageHeight, highlightable);
        this.horizontalPadding = this.verticalPadding = bothPadding;
        preferredSize = new Dimension(imageWidth + 2 * horizontalPadding, imageHeight + 2 * this.verticalPadding);
    }

    public ImageCanvas(Image image, int imageWidth, int imageHeight, boolean highlightable) {
        this.image = image;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.verticalPadding = this.horizontalPadding = 0;
        this.highlightable = highlightable;
        this.highlighted = false;
        // The image must be non-null when highlightable, because its source feeds the filter.
        // Non-highlightable canvases may hold a null image and never build the copy.
        if (highlightable) {
            HighlightFilter filter = new HighlightFilter();
            highlightImage = Toolkit.getDefaultToolkit().createImage(
                    new FilteredImageSource(this.image.getSource(), filter));
        }
        // The initial size is the bare image size, while the preferred size adds padding on both
        // sides.
        setSize(this.imageWidth, this.imageHeight);
        preferredSize = new Dimension(this.imageWidth + 2 * this.horizontalPadding, this.imageHeight + 2
                * this.verticalPadding);
    }

    public ImageCanvas(Image image, int imageWidth, int imageHeight, boolean highlightable, Color backgroundColor) {
        this(image, imageWidth, imageHeight, highlightable);
        this.backgroundColor = backgroundColor;
    }

    public void setHighlighted(boolean highlighted) {
        // Non-highlightable canvases ignore this, so paint never reaches their null highlight
        // image. A repaint is requested only when the state actually changes.
        if (highlightable) {
            boolean change = (highlighted != this.highlighted);
            this.highlighted = highlighted;
            if (change) {
                repaint();
            }
        }
    }

    public Dimension getMinimumSize() {
        return preferredSize;
    }

    public Dimension getPreferredSize() {
        return preferredSize;
    }

    public void paint(Graphics g) {
        Dimension size = getSize();

        if (!highlighted) {
            if (backgroundColor != null) {
                g.setColor(backgroundColor);
                g.fillRect(0, 0, size.width, size.height);
            }
            // The offset works out to the centre of the free space. Width 53, image 33 and padding
            // 5 give (53-33-10)/2+5 = 10, the same as (53-33)/2.
            g.drawImage(image, (size.width - imageWidth - 2 * horizontalPadding) / 2 + horizontalPadding,
                    (size.height - imageHeight - 2 * verticalPadding) / 2 + verticalPadding, imageWidth, imageHeight,
                    this);
            return;
        }

        if (backgroundColor != null) {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, size.width, size.height);
        }

        g.drawImage(highlightImage, (size.width - imageWidth - 2 * horizontalPadding) / 2 + horizontalPadding,
                (size.height - imageHeight - 2 * verticalPadding) / 2 + verticalPadding, imageWidth, imageHeight, this);
    }

    /**
     * Tints each pixel toward the system text highlight colour. Every channel is scaled by that
     * colour after it has been lightened halfway to white.
     */
    class HighlightFilter extends RGBImageFilter {
        int redScale, greenScale, blueScale;

        public HighlightFilter() {
            canFilterIndexColorModel = true;
            int highlightColor = SystemColor.textHighlight.getRGB();
            int red = (highlightColor & 0x00FF0000) >> 16;
            int green = (highlightColor & 0x0000FF00) >> 8;
            int blue = (highlightColor & 0x000000FF);

            // Averaging with 255 keeps each value at least 127, so the divisions below never
            // divide by zero.
            red = (red + 255) / 2;
            green = (green + 255) / 2;
            blue = (blue + 255) / 2;

            // Each scale is a percentage of at least 100. A lightened channel of 127 gives
            // 25500/127 = 200, and 255 gives 100.
            redScale = 255 * 100 / red;
            greenScale = 255 * 100 / green;
            blueScale = 255 * 100 / blue;
        }

        public int filterRGB(int x, int y, int rgb) {
            // Each colour channel is multiplied by 100/scale. With scale 200 a channel of 255
            // becomes 127, and scale 100 leaves it unchanged. Because every scale is at least 100,
            // results stay within 0..255.
            int newalpha = rgb & 0xff000000; // Use the same alpha as the
                                             // original.

            int newred = ((rgb & 0x00ff0000) >> 16) * 100 / redScale;
            int newgreen = ((rgb & 0x0000ff00) >> 8) * 100 / greenScale;
            int newblue = ((rgb & 0x000000ff)) * 100 / blueScale;

            rgb = newalpha | (newred << 16) | (newgreen << 8) | newblue;

            return rgb;
        }
    }
}
