package com.pelvaro.client.module.vd.thinwire.bitmap;

import java.awt.image.ColorModel;
import java.util.Stack;

/**
 * An 8-bit colour model over a palette that can be swapped at any time.
 * Palettes built from index lists are taken from a shared pool.
 */
public final class PooledPaletteColorModel extends ColorModel {
    
    // A pool of recycled maps to reduce GC load
    private static final Stack mapPool = new Stack();
    
    // This entire object is a proxy. We can change the palette that it
    // represents at any time. Thus we make the palette not final.
    // An alias to the default palette
    private int[] baseMap;
    // Current active palette
    private int[] activeMap;
    
    private int transparentIndex;
    
    private boolean transparent = false;
    
    private boolean hasAlpha = false;
    
    private boolean unusedFlag = false;
    
    /**
     * Indicates whether the current active map belongs to this class.
     * If it does, it can be returned to the mapPool
     */
    private boolean mapFromPool = false;
    
    PooledPaletteColorModel(int[] map) {
        super(8);
        baseMap = map;
        activeMap = baseMap;
    }

    PooledPaletteColorModel(int[] map, byte[] activeDefs) {
        super(8);

        if (activeDefs == null) {
            baseMap = map;
            activeMap = baseMap;
            return;
        }

        baseMap = map;
        allocateMap();
        fillMap(baseMap, activeDefs);
    }

    PooledPaletteColorModel(int[] map, byte[] activeDefs, int transIndex) {
        this(map, activeDefs);
        setTransparentIndex(transIndex);
    }
    
    void setMap(int[] newMap) {
        // Return the old map if it was an internally allocated map
        if (mapFromPool) {
            synchronized (mapPool) {
                // Only arrays drawn from mapPool go back to it; baseMap and arrays passed to
                // setMap never enter the pool.
                mapPool.push(activeMap);
            }
            mapFromPool = false;
        }
        activeMap = newMap;
    }
    
    void setMapWithTransparent(int[] newMap, int transIndex) {
        setMap(newMap);
        setTransparentIndex(transIndex);
    }
    
    void setMapFromIndices(byte[] indices) {
        if (indices == null) {
            resetMap();
            return;
        }
        
        // An array already drawn from the pool is refilled in place rather than drawn again.
        if (!mapFromPool) {
            allocateMap();
        }
        fillMap(baseMap, indices);
    }

    void setMapFromIndicesWithTransparent(byte[] indices, int transIndex) {
        setMapFromIndices(indices);
        setTransparentIndex(transIndex);
    }

    void resetMap() {
        if (mapFromPool) {
            synchronized (mapPool) {
                mapPool.push(activeMap);
            }
            mapFromPool = false;
        }
        activeMap = baseMap;
        // resetMap also drops transparency, while setMap keeps it.
        transparent = false;
    }
    
    void setTransparentIndex(int transIndex) {
        // Transparency is on only for indices above 0. Index 0 or a negative value turns it off.
        transparent = (transIndex > 0);
        this.transparentIndex = transIndex;
    }
    
    void clearTransparent() {
        transparent = false;
    }
    
    private void allocateMap() {
        // The empty test and the pop must be one step, hence the lock on the pool shared by all
        // instances.
        synchronized(mapPool) {
            if (mapPool.empty()) {
                activeMap = new int[256];
            }
            else {
                activeMap = (int[]) mapPool.pop();
            }
        }
        mapFromPool = true;
    }
    
    private void fillMap(int[] source, byte[] destDefs) {
        int numPixels = destDefs.length;
        for (int i = 0; i < numPixels; i++) {
            // Only indices.length entries are written, and the rest keep whatever an earlier user
            // of the pooled array left. Each byte is used unsigned, so 0..255 reach baseMap.
            activeMap[i] = source[destDefs[i] & 0xFF];
        }
    }
    
    void enableAlpha() {
        hasAlpha = true;
    }
    
    public int getRed(int i) {
        if (transparent && i == transparentIndex) {
            return 0; // Transparent
        }
        return (activeMap[i] & 0X00FF0000) >> 16;
    }
    
    public int getGreen(int i) {
        if (transparent && i == transparentIndex) {
            return 0; // Transparent
        }
        return (activeMap[i] & 0X0000FF00) >> 8;
    }
    
    public int getBlue(int i) {
        if (transparent && i == transparentIndex) {
            return 0; // Transparent
        }
        return (activeMap[i] & 0X000000FF);
    }
    
    public int getAlpha(int i) {
        if (transparent && i == transparentIndex) {
            return 0; // Transparent
        }
        if (hasAlpha) {
            // >>> keeps the alpha byte unsigned: 0x80000000 gives 128, not -128.
            return (activeMap[i] & 0XFF000000) >>> 24;
        }
        return 0XFF; // Opaque
    }
    
    public int getRGB(int i) {
        if (transparent && i == transparentIndex) {
            return 0; // Transparent
        }
        if (hasAlpha) {
            return activeMap[i];
        }
        return activeMap[i] | 0XFF000000; // Force an opaque alpha
    }
}
