/*
 * Sends printer output to a print service found by name through JavaxPrint. The given document
 * type goes along when the stream is opened, and the port is recorded as "javaprinter#" followed
 * by that name.
 */
package com.pelvaro.client.module.vd.printer;

import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.io.OutputStream;

class JavaxPrinterDestination
extends PrinterDestination {
    private final String printerName;
    private final PrintDocType target;

    JavaxPrinterDestination(String name, String printerName, String driver, String comment, PrintDocType printDocType) {
        super(name, driver, new StringBuffer().append("javaprinter#").append(printerName).toString(), comment);
        this.printerName = printerName;
        this.target = printDocType;
    }

    @Override
    OutputStream openStream() throws IOException {
        try {
            return JavaxPrint.openPrinterStream(this.printerName, this.target);
        }
        catch (PrinterException printerException) {
            printerException.printStackTrace();
            // The PrinterException is printed and then replaced by a plain IOException that does
            // not carry it as its cause, so callers only see the fixed message.
            throw new IOException("*** Cannot open printer ***");
        }
    }

    @Override
    boolean isAvailable() {
        // Checked on each call, so a printer added or removed later changes the answer.
        return JavaxPrint.doesPrinterExist(this.printerName);
    }

    PageFormat getPageFormat() {
        return JavaxPrint.getDefaultPage(this.printerName);
    }
}
