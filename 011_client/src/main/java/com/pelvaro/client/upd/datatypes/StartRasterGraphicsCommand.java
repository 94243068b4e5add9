/*
 * Opens a raster transfer in the shared raster buffer, reusing a stored raster when one exists for
 * this command's index.
 */
package com.pelvaro.client.upd.datatypes;

import java.util.LinkedList;

/**
 * Starts a raster graphics transfer.
 */

class StartRasterGraphicsCommand extends PrinterCommand {
    private boolean enabled;
    private int rasterIndex = -1;

    public StartRasterGraphicsCommand (boolean enabled) {
        this.enabled = enabled;
    }

    public String toString () {
        return super.toString() + " - StartRasterGraphics(" + enabled + ")";
    }

    public void execute (GraphicsState state) {
        state.rasterBuffer.active = true;

        // The index comes from the incremented buffer count on the first execution and is kept, so
        // any later execution looks up the same slot.
        if (-1 == rasterIndex)
            rasterIndex = ++state.rasterBuffer.count;
        if (state.rasterBuffer.rasters.size() > rasterIndex)
            state.rasterBuffer.current = (byte[])state.rasterBuffer.rasters.get(rasterIndex);
        else
            state.rasterBuffer.current = null;

        // With no stored raster, rows and maxLength start fresh for the transfer commands that
        // follow.
        if (null == state.rasterBuffer.current) {
            state.rasterBuffer.rows = new LinkedList();
            state.rasterBuffer.maxLength = 0;
        }
    }

    /**
     * Returning false keeps PclPrinter from recording this command for page replay.
     */
    public boolean isActive () {
        return false;
    }
}
