/*
 * Wraps a throwable raised by a module together with that module's display name and a fatal flag,
 * which the public constructor sets true and subclasses may choose. The message is copied from the
 * wrapped throwable, but the throwable is not handed to the superclass, so it is reached through
 * getThrowable or the cause field. Both printStackTrace overloads print the class and display
 * name, then the wrapped trace.
 */
package com.pelvaro.client.module;

import com.pelvaro.client.util.ThrowableSource;

import java.io.PrintStream;
import java.io.PrintWriter;

public class ModuleException extends Exception
implements ThrowableSource
{

    public final Throwable cause;
    public final String displayName;
    public final boolean fatal;

    public ModuleException(Throwable t, Module module)
    {
        super(t.getMessage());
        cause = t;
        displayName = module.getDisplayName();
        fatal = true;
    }

    protected ModuleException(Throwable t, Module module, boolean fatal)
    {
        super(t.getMessage());
        cause = t;
        displayName = module.getDisplayName();
        this.fatal = fatal;
    }

    public Throwable getThrowable()
    {
        return cause;
    }

    public void printStackTrace(PrintStream ps)
    {
        synchronized(ps)
        {
            if(cause != null)
            {
                // print rather than println, so the wrapped trace begins on the same line as the
                // display name.
                ps.print((new StringBuffer()).append(getClass().getName()).append(": ").append(displayName).toString());
                cause.printStackTrace(ps);
            } else
            {
                super.printStackTrace(ps);
            }
        }
    }

    public void printStackTrace(PrintWriter pw)
    {
        synchronized(pw)
        {
            if(cause != null)
            {
                pw.print((new StringBuffer()).append(getClass().getName()).append(": ").append(displayName).toString());
                cause.printStackTrace(pw);
            } else
            {
                super.printStackTrace(pw);
            }
        }
    }
}
