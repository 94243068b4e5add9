/*
 * Adds one row of raster data to the buffer opened by StartRasterGraphicsCommand and tracks the
 * longest row seen.
 */
package com.pelvaro.client.upd.datatypes;

import com.pelvaro.client.upd.PclExecutionException;

/**
 * Implements the raster data transfer command.
 */

class TransferRasterDataCommand extends PrinterCommand {
    private ByteData data;
    private int rasterIndex = -1;

    public TransferRasterDataCommand (ByteData data) {
        this.data = data;
    }

    public String toString () {
        return super.toString() + " - TransferRasterData(" + data + ")";
    }

    public void execute (GraphicsState state) throws PclExecutionException {
        // The first execution binds this command to the current raster count, the index the latest
        // start command assigned.
        if (-1 == rasterIndex)
            rasterIndex = state.rasterBuffer.count;
        // When the start command found a stored raster, current is set and rows are not collected
        // again.
        if (null != state.rasterBuffer.current)
            return;

        int comp = ((Integer)state.getValue("graphics::rastercompression")).intValue();
        byte[] bytes = data.getBytes();
        // The scratch array passed to BitUnpacker holds eight bytes per input byte.
        byte[] temp = new byte[bytes.length * 8];

        // Only compression method 0 passes; any other value throws, which PclPrinter turns into a
        // PrinterException.
        switch(comp) {
        case 0:
            break;

        default:
            throw new PclExecutionException("***Unsupported Raster Compression Method: " + comp);
        }

        bytes = BitUnpacker.unpackBits(temp, bytes);

        // maxLength keeps the length of the widest row so far.
        if (bytes.length > state.rasterBuffer.maxLength) {
            state.rasterBuffer.maxLength = bytes.length;
        }
        state.rasterBuffer.rows.add(bytes);
    }

    public boolean isActive () {
        return false;
    }
}
