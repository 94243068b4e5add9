/*
 * Keeps decoded bitmaps by key in a ring of 256 slots, each held through a SoftReference. Two
 * arrays map key to slot and slot to key, so reusing a slot can unmap its previous key. reset
 * sizes the key table and empties every slot. It must run before puts or gets have any effect,
 * because isValidKey rejects every key until then.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;

import java.lang.ref.SoftReference;

final class SoftBitmapCache extends BitmapCache {
    private static final int EMPTY = -1;
    /**
     * Slot numbers wrap with this mask, so the 257th new key reuses slot 0.
     */
    private static final int indexMask = 255;
    private SoftReference[] entries;
    private int[] slotIndex; //reverse of keyBySlot, recall key#->slot#
    private int[] keyBySlot; //map from slot# to key#
    private int nextSlot;

    SoftBitmapCache() {
        entries = new SoftReference[256];
        keyBySlot = new int[256];
        nextSlot = 0x0;
    }

    protected final void reset(int cacheSize) {
        //allocate based on number of keys advertised by server
        slotIndex = new int[cacheSize];
        int i = 0;
        for (; i < slotIndex.length; i++) {
            // 0xffffffff is -1 as an int, the marker for an unmapped key or slot.
            slotIndex[i] = 0xffffffff;
        }

        //unmap all of the old entries
        for (i = 0; i < keyBySlot.length; i++) {
            keyBySlot[i] = 0xffffffff;
            SoftReference ref = entries[i];
            if (ref != null) {
                Bitmap b = (Bitmap) ref.get();
                if (b != null) {
                    // Bitmaps that are still reachable are recycled rather than left for the
                    // collector. nextSlot keeps its position across a reset.
                    b.recycle();
                }
                entries[i] = null;
            }
        }
    }

    protected final void putBitmap(int newKey, Bitmap bitmap) {
        if (!isValidKey(newKey)) {
            return;
        }

        //new key, map to next slot#
        if (slotIndex[newKey] == 0xffffffff) {
            //dispose of old occupant
            SoftReference old_entry = entries[nextSlot];

            if (old_entry != null) {
                //dispose of old occupants
                Bitmap old_bitmap = (Bitmap) old_entry.get();
                // Example: if slot 0 holds key 7 and key 300 is put next, key 7's bitmap is
                // recycled, slotIndex[7] becomes -1 and slot 0 is mapped to key 300.
                int old_key = keyBySlot[nextSlot];
                slotIndex[old_key] = 0xffffffff;
                if (old_bitmap != null) {
                    old_bitmap.recycle();
                }
            }

            //now load the new one
            entries[nextSlot] = new SoftReference(bitmap);
            slotIndex[newKey] = nextSlot;
            keyBySlot[nextSlot] = newKey;

            //inc cache slot
            nextSlot = (++nextSlot) & indexMask;
        }
    }

    protected final Bitmap getBitmap(int key) {
        if (!isValidKey(key)) {
            return null;
        }
        int slot = slotIndex[key];
        if (slot != 0xffffffff) {
            SoftReference ref = entries[slot]; //could disappear at any time from gc
            Bitmap b = (Bitmap) ref.get();
            // A cleared reference means the collector freed the bitmap. The key is unmapped so the
            // next lookup returns null without touching the slot.
            if (b == null) {
                entries[slot] = null;
                slotIndex[key] = 0xffffffff;
            }
            return b;
        }
        return null;
    }

    private boolean isValidKey(int key) {
        return slotIndex != null && key >= 0 && key < slotIndex.length;
    }

    protected final void evict(int key) {
        if (!isValidKey(key)) {
            return;
        }
        int slot = slotIndex[key];
        if (slot != 0xffffffff) {
            SoftReference ref = entries[slot]; //could disapper at any time from gc
            if (ref != null) {
                Bitmap b = (Bitmap) ref.get();
                keyBySlot[slot] = 0xffffffff;
                slotIndex[key] = 0xffffffff;
                if (b != null) {
                    b.recycle();
                }
                entries[slot] = null;
            }
        }
    }
}
