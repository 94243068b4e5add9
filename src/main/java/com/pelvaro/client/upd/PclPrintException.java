package com.pelvaro.client.upd;

import java.awt.print.PrinterException;

/**
 * An exception thrown when the PCL input cannot be read. 
 */
public class PclPrintException extends PrinterException {
	/**
	 * Extends PrinterException so it can be thrown from Printable.print, and callers can tell
	 * input read failures apart from other print errors.
	 */
	public PclPrintException(String message){
		super(message);
	}
}
