package com.pelvaro.client.module.vd.twi.impl;

import static org.junit.Assert.assertEquals;

import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.util.Hashtable;

import org.junit.Test;

/**
 * A window icon as the seamless channel hands it over: the colour rows of the blob run bottom-up.
 */
public class IconImageProducerTest {

    private static void int32(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }

    /**
     * An 8 x 2 icon at 8bpp: header, mask header at 24, colour header at 40 with its palette at
     * 80, colour rows at 1104 (one byte a pixel), mask rows at 1120 (all clear).
     */
    private static byte[] eightBitIcon() {
        byte[] icon = new byte[1128];
        int32(icon, 8, 24);
        int32(icon, 12, 1120);
        int32(icon, 16, 40);
        int32(icon, 20, 1104);
        for (int header : new int[] { 24, 40 }) {
            int32(icon, header + 4, 8);
            int32(icon, header + 8, 2);
        }
        icon[24 + 14] = 1;
        icon[40 + 14] = 8;
        return icon;
    }

    /** The colour indexes the producer hands over; model[0] gets their colour model. */
    private static int[] produce(byte[] icon, final ColorModel[] model) throws Exception {
        IconImageProducer producer = new IconImageProducer(icon);
        producer.getImage(Toolkit.getDefaultToolkit());
        final int[][] got = new int[1][];
        producer.startProduction(new ImageConsumer() {
            public void setPixels(int x, int y, int w, int h, ColorModel m, byte[] pixels, int off, int scansize) {
                got[0] = new int[pixels.length];
                for (int i = 0; i < pixels.length; i++) {
                    got[0][i] = pixels[i] & 0xff;
                }
                model[0] = m;
            }

            public void setPixels(int x, int y, int w, int h, ColorModel m, int[] pixels, int off, int scansize) {
                got[0] = pixels.clone();
                model[0] = m;
            }

            public void setDimensions(int width, int height) {
            }

            public void setProperties(Hashtable<?, ?> props) {
            }

            public void setColorModel(ColorModel m) {
            }

            public void setHints(int hintflags) {
            }

            public void imageComplete(int status) {
            }
        });
        return got[0];
    }

    @Test
    public void eightBitIconIsDrawnTopRowFirst() throws Exception {
        byte[] icon = eightBitIcon();
        // the bottom row is index 1, the top row index 2
        for (int i = 0; i < 8; i++) {
            icon[1104 + i] = 1;
            icon[1112 + i] = 2;
        }
        int[] got = produce(icon, new ColorModel[1]);
        assertEquals(2, got[0]);
        assertEquals(1, got[8]);
    }

    @Test
    public void eightBitIconKeepsItsLastPaletteColourOpaque() throws Exception {
        byte[] icon = eightBitIcon();
        // palette entry 255 is white, and every pixel takes it
        icon[1100] = icon[1101] = icon[1102] = (byte) 0xff;
        for (int i = 0; i < 16; i++) {
            icon[1104 + i] = (byte) 255;
        }
        // the mask hides the first pixel of the top row (mask rows run bottom-up too)
        icon[1124] = (byte) 0x80;
        ColorModel[] model = new ColorModel[1];
        int[] got = produce(icon, model);
        assertEquals(0, model[0].getAlpha(got[0]));
        assertEquals(0xffffffff, model[0].getRGB(got[1]));
    }
}
