package com.pelvaro.client.upd;

import java.awt.print.PrinterException;

/**
 * Signals unusable data in the PCL stream for PclPrinter
 */

public class PclDataException extends PrinterException {
    /**
     * Being a PrinterException, it passes out of print and the PclPrinter constructor without
     * wrapping.
     */
    public PclDataException (String error) {
        super(error);
    }

}
