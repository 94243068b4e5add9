/*
 * Turns raw bytes into a 32x32 AWT Image. The first 128 bytes are a mask with one bit per pixel.
 * The colour data follows at two pixels per byte, each a 4-bit index into a fixed 16-entry
 * palette. The pixels are handed to a MemoryImageSource in row order, 32 per row.
 */
package com.pelvaro.client.pn.UI;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;

public class IconDecoder
{
    /**
     * Entries are opaque ARGB values, and a 4-bit index can only reach entries 0 to 15, so every
     * nibble maps to a valid entry.
     */
    final static private int palette[] = {0xFF000000,0xFF800000,
                                          0xFF008000,0xFF808000,
                                          0xFF000080,0xFF800080,
                                          0xFF008080,0xFF808080,
                                          0xFFC0C0C0,0xFFFF0000,
                                          0xFF00FF00,0xFFFFFF00,
                                          0xFF0000FF,0xFFFF00FF,
                                          0xFF00FFFF,0xFFFFFFFF};

    private final static int ICON_WIDTH = 32;
    private final static int ICON_HEIGHT = 32;

    /**
     * 1024 pixels at one mask bit each take 1024 / 8 = 128 bytes, so the colour data begins right
     * after the mask.
     */
    private final static int ROW_DATA_OFFSET = 128;
    private final static int OPAQUE_MASK = 0xFFFFFFFF;
    private final static int RGB_MASK = 0xFFFFFF;

    private IconDecoder()
    {
    }
    
    /**
     * Needs at least 128 + 512 = 640 bytes; shorter input throws ArrayIndexOutOfBoundsException.
     */
    public static Image decodeIcon(byte[] bytes)
    {
        Image img = null;
        int [] data = new int[ICON_WIDTH * ICON_HEIGHT];

        int offs = ROW_DATA_OFFSET;
        int bi = 0;

        // A set bit in the mask byte clears the alpha of the matching pixel
        for (int di = 0; di < data.length; di += 8)
        {
            // Each pass uses one mask byte and four colour bytes for eight pixels. The most
            // significant mask bit and the high nibble of the first byte belong to the leftmost of
            // the eight.
            int alpha = bytes[bi++] & 0xFF;

            data[di    ] = palette[(bytes[offs + 0] & 0xF0) >>> 4] & ((alpha & 0x80) != 0 ? RGB_MASK : OPAQUE_MASK);
            data[di + 1] = palette[(bytes[offs + 0] & 0x0F)] & ((alpha & 0x40) != 0 ? RGB_MASK : OPAQUE_MASK);

            data[di + 2] = palette[(bytes[offs + 1] & 0xF0) >>> 4] & ((alpha & 0x20) != 0 ? RGB_MASK : OPAQUE_MASK);
            data[di + 3] = palette[(bytes[offs + 1] & 0x0F)] & ((alpha & 0x10) != 0 ? RGB_MASK : OPAQUE_MASK);

            data[di + 4] = palette[(bytes[offs + 2] & 0xF0) >>> 4] & ((alpha & 0x08) != 0 ? RGB_MASK : OPAQUE_MASK);
            data[di + 5] = palette[(bytes[offs + 2] & 0x0F)] & ((alpha & 0x04) != 0 ? RGB_MASK : OPAQUE_MASK);

            data[di + 6] = palette[(bytes[offs + 3] & 0xF0) >>> 4] & ((alpha & 0x02) != 0 ? RGB_MASK : OPAQUE_MASK);
            data[di + 7] = palette[(bytes[offs + 3] & 0x0F)] & ((alpha & 0x01) != 0 ? RGB_MASK : OPAQUE_MASK);

            offs += 4;
        }

        img = Toolkit.getDefaultToolkit().createImage(
            new MemoryImageSource(ICON_WIDTH,ICON_HEIGHT,data,0,ICON_WIDTH));

        return img;
    }
}
