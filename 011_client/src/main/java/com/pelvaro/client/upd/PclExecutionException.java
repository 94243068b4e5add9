package com.pelvaro.client.upd;

/**
 * Signals an error attempting to execute a PCL command
 */

public class PclExecutionException extends Exception {
    /**
     * A checked exception; PclPrinter rethrows it as a PrinterException with this message
     * appended.
     */
    public PclExecutionException (String error) {
        super(error);
    }
}
