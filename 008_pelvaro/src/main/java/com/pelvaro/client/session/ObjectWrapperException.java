/*
 * A checked exception that carries any object, thrown while drivers are loaded and turned into a
 * SessionException by SessionHandler. Its message is the wrapped throwable's message, or the
 * wrapped object's toString, or null for null.
 */
package com.pelvaro.client.session;

import java.io.PrintStream;
import java.io.PrintWriter;

class ObjectWrapperException extends Exception
{
    final Object wrapped;

    ObjectWrapperException(final Object wrapped)
    {
        super(messageOf(wrapped));
        this.wrapped = wrapped;
    }

    private static String messageOf(final Object wrapped)
    {
        if (wrapped == null) {
            return null;
        }
        if (wrapped instanceof Throwable) {
            return ((Throwable)wrapped).getMessage();
        }
        return wrapped.toString();
    }

    /**
     * For a wrapped throwable, this prints this class's name and then that throwable's trace
     * instead of its own. Locking the stream keeps the lines together when several threads print.
     */
    public void printStackTrace(final PrintStream s)
    {
        synchronized (s) {
            if (wrapped instanceof Throwable) {
                s.println(this.getClass().getName());
                ((Throwable)wrapped).printStackTrace(s);
            }
            else {
                super.printStackTrace(s);
            }
        }
    }

    /**
     * This is the same as the PrintStream version, but it writes to a PrintWriter.
     */
    public void printStackTrace(final PrintWriter s)
    {
        synchronized (s) {
            if (wrapped instanceof Throwable) {
                s.println(this.getClass().getName());
                ((Throwable)wrapped).printStackTrace(s);
            }
            else {
                super.printStackTrace(s);
            }
        }
    }
}
