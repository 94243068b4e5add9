/*
 * Opens a destination's stream on first request and hands back that same stream until it is
 * closed.
 */
package com.pelvaro.client.module.vd.printer;

import java.io.IOException;
import java.io.OutputStream;

class PrinterStreamHolder {
    private OutputStream stream;
    final PrinterDestination destination;

    PrinterStreamHolder(PrinterDestination printerDestination) {
        this.destination = printerDestination;
    }

    OutputStream getStream() throws IOException {
        if (this.stream == null) {
            this.stream = this.destination.openStream();
        }
        return this.stream;
    }

    void closeStream() throws IOException {
        // The standard output and error streams are never closed and stay held, so later calls
        // keep returning them. Other streams are closed and cleared, and the next getStream opens
        // a new one.
        if (this.stream != null && this.stream != System.out && this.stream != System.err) {
            this.stream.close();
            this.stream = null;
        }
    }
}
