package com.pelvaro.client.session;

import com.pelvaro.client.util.ThrowableSource;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Represents an exception that occurs where resumption of the session is impossible.<br>
 * Rather than just delegating the call to getMessage() to the wrapped exception, the wrapping
 * exception must itself be created with a message describing the problem in broad terms,
 * <b>not</b> neccessarily the detailed cause.
 */
public class FatalStackException extends Exception implements ThrowableSource {

    
    /**
     * The wrapped exception
     */
    final Exception cause;
    /**
     * Create a Fatal exception with a message and the wrapped cause.  
     * @param message The generic message describing what happened at the
     *        higher level at the point of failure.
     * @param wrapThis The specific exception to work the problem down from.
     */
    public FatalStackException(String message, Exception wrapThis) {
        super(message);
        // A null cause is replaced by a bare Exception, so cause is never null. StackFactory and
        // VdFactory pass null on purpose.
        if (wrapThis == null) {
            wrapThis = new Exception();
        }
        // Throwable's own cause is not set. The wrapped exception is reachable through
        // getThrowable or this field.
        cause = wrapThis;
    }
    
    /**
     * Print the encapsulated stack
     * @param to the stream that receives the dump
     */
    public void printStackTrace(PrintStream to) {
        // Locking the stream keeps the header line and the wrapped trace together when other
        // threads print to the same stream.
        synchronized (to) {
            if (cause != null) {
                // The header carries this exception's broad message. The stack printed after it is
                // the cause's, not this exception's.
                to.println(getClass().getName() + ": " + getMessage());
                cause.printStackTrace(to);
            }
            else {
                super.printStackTrace(to);
            }
        }
    }
    
    /**
     * Print the encapsulated stack (less strongly typed argument)
     * @param to the stream that receives the dump
     */
    public void printStackTrace(PrintWriter to) {
        synchronized (to) {
            if (cause != null) {
                to.println(getClass().getName() + ": " + getMessage());
                cause.printStackTrace(to);
            }
            else {
                super.printStackTrace(to);
            }
        }
    }
    
    /**
     * Retrieve the wrapped exception
     * @return The wrapped exception
     */
    public Throwable getThrowable() {
        // Never null, because the constructor substitutes an empty Exception.
        return cause;
    }
}
