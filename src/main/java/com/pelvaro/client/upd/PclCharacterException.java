package com.pelvaro.client.upd;

/**
 * Signals a character in the print stream which was not a valid PCL character
 */

public class PclCharacterException
extends Exception {
    /**
     * A checked exception; PclPrinter rethrows it as a PrinterException with this message.
     */
    public PclCharacterException (String error) {
        super(error);
    }
}
