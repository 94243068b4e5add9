package com.pelvaro.client.upd.datatypes;

/**
 * Header fields of a raster data command.
 */

class RasterHeader extends Datum {
    public byte compression;
    public byte colorSpace;
    public int width;
    public int height;
    public int xResolution;
    public int yResolution;
    public int depth;
    /**
     * The fields are public and start at zero, or null for data, until assigned.
     */
    public byte data[];
}
