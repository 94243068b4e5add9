/*
 * Supplies printer output that goes to a named file, or to the client's standard output or error
 * stream when the name is stdout or stderr. Any other name is opened through the shared processor,
 * keyed by the destination name. The port is recorded as "file#" followed by the file name, for
 * example "file#out.prn".
 */
package com.pelvaro.client.module.vd.printer;

import java.io.IOException;
import java.io.OutputStream;

class FilePrinterDestination
extends PrinterDestination {
    private final PrinterProcessor processor;
    private final String fileName;

    FilePrinterDestination(PrinterProcessor printerProcessor, String name, String fileName, String driver, String comment) {
        super(name, driver, new StringBuffer().append("file#").append(fileName).toString(), comment);
        this.processor = printerProcessor;
        this.fileName = fileName;
    }

    @Override
    OutputStream openStream() throws IOException {
        // The names stdout and stderr print on the client's own output streams.
        if ("stdout".equalsIgnoreCase(this.fileName)) {
            return System.out;
        }
        if ("stderr".equalsIgnoreCase(this.fileName)) {
            return System.err;
        }
        return this.processor.openFileStream(this.getName(), this.fileName);
    }

    @Override
    boolean isAvailable() {
        // Reported as available without checking the file or its directory.
        return true;
    }
}
