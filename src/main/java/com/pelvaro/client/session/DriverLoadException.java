package com.pelvaro.client.session;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Wraps an arbitrary object, typically a Throwable, as an exception.
 */
class DriverLoadException extends Exception {
    
    /**
     * May be any object or null, and need not be a Throwable; the printing methods check its type
     * before casting.
     */
    final Object wrapped;
    
    DriverLoadException(Object wrapped) {
        // The message comes from the wrapped object itself, so a null wrapped object yields a null
        // message.
        super(messageOf(wrapped));
        this.wrapped = wrapped;
    }
    
    private static String messageOf(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof Throwable) {
            return ((Throwable) o).getMessage();
        }
        return o.toString();
    }
    
    public void printStackTrace(PrintStream stream) {
        synchronized (stream) {
            if (wrapped instanceof Throwable) {
                // Prints this wrapper's class name first, then the wrapped trace, so the trace of
                // the wrapped Throwable stands in for this exception's own.
                stream.println(getClass().getName());
                ((Throwable) wrapped).printStackTrace(stream);
            } else {
                super.printStackTrace(stream);
            }
        }
    }
    
    public void printStackTrace(PrintWriter writer) {
        // Holding the writer's lock keeps the header line and the trace together when other
        // threads write to the same writer.
        synchronized (writer) {
            if (wrapped instanceof Throwable) {
                writer.println(getClass().getName());
                ((Throwable) wrapped).printStackTrace(writer);
            } else {
                super.printStackTrace(writer);
            }
        }
    }
}
