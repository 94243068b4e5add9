package com.pelvaro.client.module.vd.thinwire.bitmap;

import java.awt.Point;

/**
 * Key of a cached cursor: the three numbers the cursor is stored under and its hotspot, which may
 * be null. The hotspot is copied, so a caller may go on changing its own point.
 */
final class CursorKey
{
    private int width;
    private int height;
    private int hash;
    private Point hotSpot;

    CursorKey(int width, int height, int hash, Point hotSpot)
    {
        set(width, height, hash, hotSpot);
    }

    void set(int width, int height, int hash, Point hotSpot)
    {
        this.width = width;
        this.height = height;
        this.hash = hash;
        this.hotSpot = hotSpot == null ? null : new Point(hotSpot);
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof CursorKey)) {
            return false;
        }
        CursorKey k = (CursorKey) o;
        return width == k.width && height == k.height && hash == k.hash
            && (hotSpot == null ? k.hotSpot == null : hotSpot.equals(k.hotSpot));
    }

    public int hashCode()
    {
        return (width * 31 + height) * 31 + hash + (hotSpot == null ? 0 : hotSpot.hashCode());
    }
}
