package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;

/** Cache implementation using ring buffer and slot index to reference objects. */
final class RingObjectCache extends BitmapCache
{
    // Mask for wrapping the ring position
    private static final int INDEX_MASK = 0x7F;
    
    private int[] slotToIndex;
    private Bitmap[] bitmaps;
    private int[] indexOfSlot;
    private int nextSlot;
    
    private static final int NONE = -1;
    
    RingObjectCache()
    {
        // 128 entries match INDEX_MASK 0x7F. At most 128 bitmaps are kept and are reused round
        // robin.
        bitmaps = new Bitmap[128];
        indexOfSlot = new int[128];
        nextSlot = 0;
    }
    
    protected void reset(int slots)
    {
        // This maps cache slots to bitmap entries, with NONE marking an empty slot. Bitmaps from
        // the previous session are recycled below.
        slotToIndex = new int[slots];
        
        // Remove any existing data
        for (int i = 0; i < slotToIndex.length; ++i)
        {
            slotToIndex[i] = NONE;
        }
        
        for (int i = 0; i < indexOfSlot.length; ++i)
        {
            // Free bitmaps from last session
            indexOfSlot[i] = NONE;
            Bitmap b = bitmaps[i];
            if (b != null)
            {
                bitmaps[i] = null;
                b.recycle();
            }
        }
    }
    
    /**
     * A slot that already has a bitmap keeps it, and the new one is not stored.
     */
    protected void putBitmap(int index, Bitmap data)
    {
        // If not already present, retain the bitmap while updating the indices
        if (slotToIndex[index] == NONE)
        {
            Bitmap old = bitmaps[nextSlot];
            // The reverse mapping is cleared before the oldest bitmap is recycled, so its former
            // slot then reads as empty.
            if (old != null) { slotToIndex[indexOfSlot[nextSlot]] = NONE; old.recycle();}
            bitmaps[nextSlot] = data;
            slotToIndex[index] = nextSlot;
            indexOfSlot[nextSlot] = index;
            
            nextSlot = (nextSlot + 1) & INDEX_MASK;
        }
    }
    
    protected Bitmap getBitmap(int index)
    {
        // If the index has data, return it
        int slot = slotToIndex[index];
        return (slot != NONE ? bitmaps[slot] : null);
    }
    
    protected void evict(int index)
    {
        // Drop the reference if found
        int slot = slotToIndex[index];
        // Only mapped slots are touched, and both mappings are cleared before recycling.
        if (slot != NONE)
        {
            Bitmap b = bitmaps[slot];
            if (b != null)
            {
                bitmaps[slot] = null;
                indexOfSlot[slot] = NONE;
                slotToIndex[index] = NONE;
                b.recycle();
                
            }
        }
    }
}
