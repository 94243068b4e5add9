/*
 * Checked exception that holds another throwable, read back through getWrapped rather than the
 * standard cause, which stays unset.
 */
package com.pelvaro.client.module.td;

public final class WrappedIOException extends Exception{
	private Throwable cause;
    public WrappedIOException(Throwable ex){
    	super();
    	cause=ex;
    }
    public Throwable getWrapped(){
    	return cause;
    }
}
