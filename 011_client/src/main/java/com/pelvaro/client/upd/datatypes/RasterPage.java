/*
 * Splits a page measured in 300-dots-per-inch pixels into a grid of tiles 30 pixels wide and 50
 * high, creating each tile's CommandList on demand when a rectangle first touches it.
 */
package com.pelvaro.client.upd.datatypes;

import java.awt.Rectangle;
import java.util.Vector;

/**
 * A page divided into tiles, each holding a list of rasterized commands
 */

public class RasterPage {
    private int width;
    private int height;
    private int tileColumns;
    private int tileRows;
    private Vector tiles;

    public RasterPage () {
    	this.width = 12*300;
    	this.height = 17*300;
        this.tileColumns = width / 30;
        this.tileRows = height / 50;
        tiles = new Vector(tileColumns * tileRows);
    }

    public RasterPage (double width, double height) {
    	// Points convert to 300-dpi pixels rounded up: a 612 by 792 point page gives 2550 by 3300
    	// pixels, so 85 columns and 66 rows.
    	this.width = (int)Math.ceil(width * 300.0 / 72.0);
    	this.height = (int)Math.ceil(height * 300.0 / 72.0);
        this.tileColumns = this.width / 30;
        this.tileRows = this.height / 50;
        tiles = new Vector(tileColumns * tileRows);
    }

    public CommandList[] tilesFor (Rectangle rectangle) {
        int first = rectangle.x / 30;
        int last = (rectangle.x + rectangle.width) / 30;
        int width = last - first + 1;
        int from = rectangle.y / 50;
        int to = (rectangle.y + rectangle.height) / 50;
        CommandList[] result = new CommandList[width * (to - from + 1)];
        int p = 0;

        // Tiles are returned row by row; a rectangle at x 25 with width 10 spans columns 0 and 1.
        // The Vector starts empty and grows to 32 slots past any index it lacks.
        for (int y = from, q = 0; y <= to; y++, q += width)
            for (int x = first, r = 0; x <= last; x++, r++) {
                int i = y * tileColumns + x;

                // Dynamically create empty page commandList
                if (i >= tiles.size())
                    tiles.setSize(i + 32);
                if (null == tiles.get(i))
                    tiles.set(i, new CommandList());
                result[q + r] = (CommandList)tiles.get(i);
            }

        return result;
    }
}
