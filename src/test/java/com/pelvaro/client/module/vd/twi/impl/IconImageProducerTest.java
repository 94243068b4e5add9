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

    @Test
    public void eightBitIconIsDrawnTopRowFirst() throws Exception {
        // header, mask header at 24, colour header at 40 with its palette at 80, colour rows at
        // 1104 (8 x 2, one byte a pixel), mask rows at 1120 (all clear)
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
        // the bottom row is index 1, the top row index 2
        for (int i = 0; i < 8; i++) {
            icon[1104 + i] = 1;
            icon[1112 + i] = 2;
        }
        IconImageProducer producer = new IconImageProducer(icon);
        producer.getImage(Toolkit.getDefaultToolkit());
        final byte[][] got = new byte[1][];
        producer.startProduction(new ImageConsumer() {
            public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize) {
                got[0] = pixels.clone();
            }

            public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize) {
            }

            public void setDimensions(int width, int height) {
            }

            public void setProperties(Hashtable<?, ?> props) {
            }

            public void setColorModel(ColorModel model) {
            }

            public void setHints(int hintflags) {
            }

            public void imageComplete(int status) {
            }
        });
        assertEquals(2, got[0][0]);
        assertEquals(1, got[0][8]);
    }
}
