package com.pelvaro.client.upd;

/**
 * An exception thrown when a PCL command fails to execute.
 */
public class PclExecutionException extends Exception {
	/**
	 * A checked exception kept separate from parse errors; callers wrap it in a PrinterException.
	 */
	public PclExecutionException(String message){
		super(message);
	}
}
